/*
 * Shows the details of one inquiry that arrive as intent extras, and opens the chat screen for it.
 * onCreate reads the extras and fills six text views, using defaults where a value is missing. It
 * also wires the back button and the open-chat button, which passes the id and status on. onResume
 * asks the API whether the inquiry has unread messages and shows or hides the new-message
 * indicator. Because that check runs each time the screen comes back into view, the indicator is
 * refreshed after the user returns from the chat.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInquiryInfoActivity extends AppCompatActivity {

    /**
     * Kept as a field because onResume and the open-chat lambda read it after onCreate has
     * returned; 0 means no id was passed.
     */
    private int inquiryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry_info);

        inquiryId = getIntent().getIntExtra("inquiry_id", 0);
        String purpose     = getIntent().getStringExtra("inquiry_purpose");
        String productName = getIntent().getStringExtra("product_name");
        String status      = getIntent().getStringExtra("status");
        String contactName = getIntent().getStringExtra("contact_name");
        String contactNum  = getIntent().getStringExtra("contact_num");
        String message     = getIntent().getStringExtra("message");

        // 0 is the getIntExtra default, so a missing extra lands here; the return matters because
        // finish() does not stop the rest of onCreate from wiring the views.
        if (inquiryId == 0) {
            Toast.makeText(this, "Error loading inquiry", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((TextView) findViewById(R.id.text_header_title)).setText("Inquiry ID " + inquiryId);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        TextView statusView  = findViewById(R.id.text_inquiry_status);
        TextView nameView    = findViewById(R.id.text_name);
        TextView phoneView   = findViewById(R.id.text_phone);
        TextView purposeView = findViewById(R.id.text_inquiry_purpose);
        TextView productView = findViewById(R.id.text_inquiry_product);
        TextView msgView     = findViewById(R.id.text_initial_message);

        // Only status and purpose get visible defaults ("Pending", "Inquiry"); the other fields
        // show blank when their extra is absent.
        statusView.setText(status != null ? status : "Pending");
        nameView.setText(contactName != null ? contactName : "");
        phoneView.setText(contactNum != null ? contactNum : "");
        purposeView.setText(purpose != null ? purpose : "Inquiry");
        productView.setText(productName != null ? productName : "");
        msgView.setText(message != null ? message : "");

        Button openChatBtn = findViewById(R.id.btn_open_chat);
        openChatBtn.setOnClickListener(v -> {
            Intent chatIntent = new Intent(UserInquiryInfoActivity.this, UserInquiryMessagesActivity.class);
            chatIntent.putExtra("inquiry_id", inquiryId);
            // status may be null here, in which case the chat screen skips its initial status
            // update and waits for other sources.
            chatIntent.putExtra("status", status);
            startActivity(chatIntent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check for unread messages
        if (inquiryId > 0) {
            RetrofitClient.getApiService().checkUnreadMessagesByInquiry(inquiryId).enqueue(new Callback<UnreadResponse>() {
                @Override
                public void onResponse(Call<UnreadResponse> call, Response<UnreadResponse> response) {
                    // The null check keeps layouts without the indicator from crashing; an
                    // unsuccessful or empty response leaves the indicator's visibility as it was.
                    View newMsgIndicator = findViewById(R.id.indicator_new_inquiry_msg);
                    if (newMsgIndicator != null && response.isSuccessful() && response.body() != null) {
                        if (response.body().hasUnread()) {
                            newMsgIndicator.setVisibility(View.VISIBLE);
                        } else {
                            newMsgIndicator.setVisibility(View.GONE);
                        }
                    }
                }
                @Override
                public void onFailure(Call<UnreadResponse> call, Throwable t) {}
            });
        }
    }
}
