/*
 * Shows and sends the chat messages of one reservation, whose id must arrive as the
 * "reservationid" intent extra. onCreate builds the list, stacked from the bottom, over
 * messageList, which the adapter shares, so rows appear by appending to that list and notifying
 * the adapter. onResume and each successful send call loadMessages, which fetches the whole
 * history and appends only the ids not yet in displayedMessageIds. The Retrofit callbacks run on
 * the main thread through RetrofitClient's executor, so they change views directly.
 */
package com.evlavo.rdhome;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Chat for one reservation. The history comes from getReservationMessages, which the server also
 * takes as the shop's messages being read; it is fetched again on each return to the screen and after
 * each send. displayedMessageIds keeps a message from being shown twice.
 */
public class ReservationMessagesActivity extends AppCompatActivity {
    /**
     * Stays 0 when the extra is missing; onCreate and onResume both test for 0.
     */
    private int reservationId;
    private RecyclerView recyclerMessages;
    private MessageAdapter messageAdapter;
    /**
     * The adapter holds this same list instance, so it must be changed in place and never
     * replaced.
     */
    private List<Message> messageList = new ArrayList<>();
    /**
     * Ids already in messageList; Set.add returns false for a repeat, which is how duplicates are
     * skipped.
     */
    private Set<Integer> displayedMessageIds = new HashSet<>();
    private EditText editMessage;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_messages);
        reservationId = getIntent().getIntExtra("reservationid", 0);
        // The return keeps the rest of the setup from running for a screen that is closing.
        if (reservationId == 0) { Toast.makeText(this, "Error loading chat", Toast.LENGTH_SHORT).show(); finish(); return; }

        ((TextView) findViewById(R.id.text_header_title)).setText("Reservation Chat (ID: " + reservationId + ")");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        recyclerMessages = findViewById(R.id.recycler_messages);
        // Stacking from the end keeps a short history against the input field, as chats read.
        LinearLayoutManager lm = new LinearLayoutManager(this); lm.setStackFromEnd(true);
        recyclerMessages.setLayoutManager(lm);
        messageAdapter = new MessageAdapter(messageList);
        recyclerMessages.setAdapter(messageAdapter);

        editMessage = findViewById(R.id.edit_message);
        apiService = RetrofitClient.getApiService();
        findViewById(R.id.btn_send).setOnClickListener(v -> sendMessage());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen closed for a missing id has nothing to load.
        if (reservationId == 0) return;
        loadMessages();
    }

    /** Appends the messages not shown yet, in the server's order. */
    private void loadMessages() {
        apiService.getReservationMessages(reservationId).enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Worked case: 3 rows shown, reply with ids 1 to 5, of which 1 to 3 are shown;
                    // ids 4 and 5 are appended, the insert is reported at position 3 with count 2,
                    // and the list scrolls to position 4.
                    int before = messageList.size();
                    for (Message msg : response.body()) {
                        // A message whose id is already shown is skipped even if its content
                        // changed on the server.
                        if (displayedMessageIds.add(msg.getMessageid())) messageList.add(msg);
                    }
                    if (messageList.size() > before) {
                        messageAdapter.notifyItemRangeInserted(before, messageList.size() - before);
                        recyclerMessages.scrollToPosition(messageList.size() - 1);
                    }
                }
            }
            // A failed fetch leaves the list as it is, with no message to the user.
            @Override public void onFailure(Call<List<Message>> call, Throwable t) { }
        });
    }

    private void sendMessage() {
        String text = editMessage.getText().toString().trim();
        // Text of only spaces trims to empty and sends nothing.
        if (TextUtils.isEmpty(text)) return;
        // The field is cleared before the reply; the typed text is not put back on failure.
        editMessage.setText("");
        Map<String, Object> body = new HashMap<>();
        body.put("reservationid", reservationId); body.put("sender_type", "user"); body.put("message", text);
        apiService.sendReservationMessage(body).enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Boolean success = (Boolean) response.body().get("success");
                    // A missing "success" counts as a failure, as does false.
                    if (success == null || !success) {
                        String error = (String) response.body().get("error");
                        Toast.makeText(ReservationMessagesActivity.this, TextUtils.isEmpty(error) ? "Failed to send message" : error, Toast.LENGTH_SHORT).show();
                    } else {
                        // The sent message is shown once it comes back from the server with its id.
                        loadMessages();
                    }
                } else {
                    // For a non-2xx reply the body's JSON "error" text is shown when present; any
                    // read or parse error keeps the default text.
                    String errorMsg = "Failed to send message";
                    try {
                        if (response.errorBody() != null) {
                            JSONObject json = new JSONObject(response.errorBody().string());
                            if (json.has("error")) errorMsg = json.getString("error");
                        }
                    } catch (Exception e) {}
                    Toast.makeText(ReservationMessagesActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onFailure(Call<Map<String, Object>> call, Throwable t) { Toast.makeText(ReservationMessagesActivity.this, "Network error", Toast.LENGTH_SHORT).show(); }
        });
    }
}
