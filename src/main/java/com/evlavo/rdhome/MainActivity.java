/*
 * Hosts the signed-in home screen. onCreate sends users who have not accepted the terms to
 * LoginActivity. Otherwise it lays out an edge-to-edge screen, asks for notification permission,
 * starts push setup and wires a bottom navigation bar that swaps one fragment into the container
 * per tab. Tabs are mostly chosen in code through setSelectedItemId, which runs the same item
 * listener, so handleIntent and navigateToCatalog both route through it.
 * preselectedCatalogCategoryId is written by navigateToCatalog and used up once by that listener,
 * and every onResume asks the server whether the account is banned.
 */
package com.evlavo.rdhome;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Stays null when onCreate redirects to login, which is why navigateToCatalog checks it before
     * use.
     */
    private BottomNavigationView bottomNav;

    // Holds a category ID pre-selected by a quick navigation action (e.g., tapping a category from Home)
    private int preselectedCatalogCategoryId = -1;

    /**
     * Registered as a field initializer because an activity must register result launchers before
     * it is started; the grant result is ignored, so a refusal changes nothing here.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {});

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session validation - if terms not accepted, redirect to LoginActivity
        SessionManager sm = new SessionManager(this);
        // This gate runs before setContentView, so on redirect no layout, navigation or push setup
        // happens.
        if (!sm.isTermsAccepted()) {
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so Back from the login screen cannot
            // return here; finish and return then stop the rest of onCreate.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // The app draws behind both system bars, so the insets listener below pads the root view
        // to keep content out from under them.
        EdgeToEdge.enable(this, 
            SystemBarStyle.dark(android.graphics.Color.BLACK),
            SystemBarStyle.dark(android.graphics.Color.BLACK)
        );
        setContentView(R.layout.activity_main);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Each time insets change, the root's padding is set to exactly the bar sizes;
            // returning the insets unconsumed lets child views see them as well.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Ask for Notification Permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // Subscribe to default topic on launch
        FcmManager.subscribeDefaultTopics();

        // Sync FCM token (register device)
        FcmManager.syncToken(this);

        bottomNav = findViewById(R.id.bottom_navigation);

        // Each selection builds a new fragment instance and replaces whatever sits in
        // fragment_container, so a tab's fragment is rebuilt on every switch.
        bottomNav.setOnItemSelectedListener(item -> {
            Fragment selectedFragment = null;
            int itemId = item.getItemId();

            if (itemId == R.id.nav_home) {
                selectedFragment = new HomeFragment();
            } else if (itemId == R.id.nav_catalog) {
                // -1 means no pending category. Example: navigateToCatalog(7) stores 7, this
                // branch builds CatalogFragment.newInstance(7) and resets the field to -1, so a
                // later manual tap on Catalog opens it unfiltered.
                if (preselectedCatalogCategoryId != -1) {
                    selectedFragment = CatalogFragment.newInstance(preselectedCatalogCategoryId);
                    preselectedCatalogCategoryId = -1; // Reset
                } else {
                    selectedFragment = new CatalogFragment();
                }
            } else if (itemId == R.id.nav_saved) {
                selectedFragment = new SavedFragment();
            } else if (itemId == R.id.nav_inquire) {
                // Reads the activity's current intent, which onNewIntent keeps current through
                // setIntent; createInquireFragment may strip its navigate_to extra.
                Intent intent = getIntent();
                selectedFragment = createInquireFragment(intent);
            } else if (itemId == R.id.nav_account) {
                selectedFragment = new ProfileFragment();
            }

            // Null only for an item ID not matched above; returning true still marks that item as
            // selected.
            if (selectedFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, selectedFragment)
                        .commit();
            }

            return true;
        });

        // Only handle notification intent on first creation
        if (savedInstanceState == null) {
            // After recreation the fragment manager restores the fragment that was showing, and
            // routing the launch intent again would replace it and start any detail screen a
            // second time.
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto-check ban status whenever the activity resumes
        checkAccountBanStatus();
    }

    /**
     * Checks the user's active ban status on resume.
     * If they are banned, pops up a modal alert displaying the ban reason;
     * confirming it clears the session and redirects back to LoginActivity.
     */
    private void checkAccountBanStatus() {
        SessionManager sessionManager = new SessionManager(this);

        // Only check if user is logged in and is not a guest
        if (!sessionManager.isLoggedIn() || sessionManager.isGuest()) {
            // Guests and logged-out users never send a status request.
            return;
        }

        // Retrofit delivers this callback on the main thread, so the dialog can be built directly
        // inside onResponse; a new request goes out on every resume.
        RetrofitClient.getApiService().getUserStatus(sessionManager.getUserId()).enqueue(new Callback<UserStatusResponse>() {
            @Override
            public void onResponse(Call<UserStatusResponse> call, Response<UserStatusResponse> response) {
                // Ensure context is active before showing a dialog
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // Non-2xx responses, empty bodies and accounts that are not banned all leave the
                // user where they are.
                if (response.isSuccessful() && response.body() != null) {
                    UserStatusResponse statusResponse = response.body();
                    if (statusResponse.isBanned()) {
                        String reason = statusResponse.getBanReason();
                        // A null or blank reason falls back to a fixed message.
                        if (reason == null || reason.trim().isEmpty()) {
                            reason = "Your account has been permanently suspended for violating reservation terms (fraudulent receipt).";
                        }

                        // Back and outside taps cannot dismiss the dialog, so OK is the only way
                        // out; it logs out, clears the task and opens LoginActivity.
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Account Suspended")
                                .setMessage(reason)
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> {
                                    // Perform logout
                                    sessionManager.logoutUser();

                                    // Redirect to LoginActivity
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                })
                                .show();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserStatusResponse> call, Throwable t) {
                // Fail silently to avoid interrupting the user experience if the network call fails
            }
        });
    }

    /**
     * Navigates directly to the Catalog tab and filters by the specified category ID.
     *
     * @param categoryId The ID of the category to pre-filter.
     */
    public void navigateToCatalog(int categoryId) {
        // Must be set before setSelectedItemId, because that call runs the item listener at once
        // and the listener reads this field.
        preselectedCatalogCategoryId = categoryId;
        // When bottomNav is null the category just stays stored for the next Catalog selection.
        if (bottomNav != null) {
            bottomNav.setSelectedItemId(R.id.nav_catalog);
        }
    }

    /**
     * Android calls onNewIntent() instead of onCreate() for an existing Activity.
     * setIntent() makes getIntent() return the new intent afterwards.
     */
    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);  // IMPORTANT: update the stored intent
        // Unlike onCreate, this routes every new intent, including ones that arrive while the
        // activity is already showing.
        handleIntent(intent);
    }

    private void handleIntent(@Nullable Intent intent) {
        // A null intent falls back to the Home tab.
        if (intent == null) {
            bottomNav.setSelectedItemId(R.id.nav_home);
            return;
        }

        // Parse "type" extra from intent
        String type = intent.getStringExtra("type");

        if (type != null) {
            // Matching ignores case, so "Reservation" also lands here; any type not listed below
            // goes to Home.
            switch (type.toLowerCase()) {
                case "reservation":
                    int resId = 0;
                    // The ID may arrive as a string or as an int extra
                    if (intent.hasExtra("reservationid")) {
                        // The string form is tried first; if the extra is an int, getStringExtra
                        // returns null, parseInt throws and the int form is read. Example: string
                        // "42" gives 42, int 42 gives 42 by the fallback, and "abc" fails both and
                        // stays 0.
                        try {
                            resId = Integer.parseInt(intent.getStringExtra("reservationid"));
                        } catch (Exception e) {
                            resId = intent.getIntExtra("reservationid", 0);
                        }
                    }
                    // Zero or negative IDs are treated as missing.
                    if (resId > 0) {
                        // Open the reservation chat room
                        Intent chatIntent = new Intent(this, ReservationMessagesActivity.class);
                        chatIntent.putExtra("reservationid", resId);
                        startActivity(chatIntent);
                    } else {
                        // No ID available — go to reservations list
                        startActivity(new Intent(this, UserReservationsActivity.class));
                    }
                    break;

                // Product and deal notifications share this handling and read the ID from the "id"
                // extra.
                case "product":
                case "deal":
                    int productId = 0;
                    if (intent.hasExtra("id")) {
                        try {
                            productId = Integer.parseInt(intent.getStringExtra("id"));
                        } catch (Exception e) {
                            productId = intent.getIntExtra("id", 0);
                        }
                    }
                    if (productId > 0) {
                        Intent productDetailsIntent = new Intent(this, ProductDetailActivity.class);
                        // The outgoing key is "productid", not the incoming "id".
                        productDetailsIntent.putExtra("productid", productId);
                        startActivity(productDetailsIntent);
                    } else {
                        bottomNav.setSelectedItemId(R.id.nav_catalog);
                    }
                    break;

                case "announcement":
                    // Simply open the app and show home
                    bottomNav.setSelectedItemId(R.id.nav_home);
                    break;

                case "inquiry":
                    int inqId = 0;
                    if (intent.hasExtra("inquiryid")) {
                        // Same string-then-int parsing as the reservation case.
                        try {
                            inqId = Integer.parseInt(intent.getStringExtra("inquiryid"));
                        } catch (Exception e) {
                            inqId = intent.getIntExtra("inquiryid", 0);
                        }
                    }
                    if (inqId > 0) {
                        Intent chatIntent = new Intent(this, UserInquiryMessagesActivity.class);
                        // The key changes from the incoming "inquiryid" to "inquiry_id" for the
                        // chat screen.
                        chatIntent.putExtra("inquiry_id", inqId);
                        startActivity(chatIntent);
                    } else {
                        bottomNav.setSelectedItemId(R.id.nav_inquire);
                    }
                    break;

                default:
                    bottomNav.setSelectedItemId(R.id.nav_home);
                    break;
            }
            // Returning here means navigate_to is ignored whenever a type extra is present.
            return;
        }

        // Inquire navigation requested through the intent
        boolean navigateToInquire = "inquire".equals(intent.getStringExtra("navigate_to"));
        // Comparing from the literal means a missing extra gives false instead of throwing.
        if (navigateToInquire) {
            // Selecting Inquire runs the listener, which passes this same intent to
            // createInquireFragment so it can pick up the product extras.
            bottomNav.setSelectedItemId(R.id.nav_inquire);
        } else {
            bottomNav.setSelectedItemId(R.id.nav_home);
        }
    }

    private Fragment createInquireFragment(Intent intent) {
        InquireFragment fragment = new InquireFragment();
        // Product arguments are attached only when navigate_to is "inquire"; a plain tab tap
        // builds a fragment with no arguments.
        if (intent != null && "inquire".equals(intent.getStringExtra("navigate_to"))) {
            Bundle args = new Bundle();
            // A missing product_id becomes 0 and a missing product_name becomes null.
            args.putInt("product_id", intent.getIntExtra("product_id", 0));
            args.putString("product_name", intent.getStringExtra("product_name"));
            fragment.setArguments(args);
            // Clear the key so the product arguments are applied only once
            intent.removeExtra("navigate_to");
        }
        return fragment;
    }
}
