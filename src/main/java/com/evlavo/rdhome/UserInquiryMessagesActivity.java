/*
 * Chat screen for one inquiry that merges message history from the REST API with live messages
 * from Firebase Realtime Database. onCreate validates the id and sets up the list and input views,
 * then initFirebaseAndLoadHistory attaches a status listener and requests the history. The live
 * child listener is attached only after that request finishes, whether it succeeds or fails.
 * displayedMessageKeys is shared by both paths so a message already shown is not added twice. The
 * chat status can come from the intent, a response header, the Firebase status node or a 403
 * reply. Every one of these goes through updateChatStatus, which sets isChatDisabled for
 * sendMessage and hides or shows the input. onDestroy detaches both Firebase listeners.
 */
package com.evlavo.rdhome;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInquiryMessagesActivity extends AppCompatActivity {
    private int inquiryId;
    private RecyclerView recyclerMessages;
    private MessageAdapter messageAdapter;
    /**
     * Backing list of the adapter; it is only ever appended to, and the adapter is notified after
     * each append.
     */
    private List<Message> messageList = new ArrayList<>();
    /**
     * Holds the message id as a string, or the Firebase child key when the id is not positive;
     * this is what lets history and live updates overlap without duplicates.
     */
    private Set<String> displayedMessageKeys = new HashSet<>();
    private EditText editMessage;
    private View btnSend, layoutInputBar;
    private TextView textChatDisabled;
    private ApiService apiService;
    private DatabaseReference chatRef, statusRef;
    private ChildEventListener chatEventListener;
    private ValueEventListener statusListener;
    /**
     * Written by updateChatStatus on the calling thread and read by sendMessage to block sending.
     */
    private boolean isChatDisabled = false;

    private static final String FIREBASE_RTDB_URL = "https://sample-app-default-rtdb.asia-southeast1.firebasedatabase.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry_messages);
        inquiryId = getIntent().getIntExtra("inquiry_id", 0);
        if (inquiryId == 0) { Toast.makeText(this, "Error loading chat", Toast.LENGTH_SHORT).show(); finish(); return; }

        ((TextView) findViewById(R.id.text_header_title)).setText("Chat (ID: " + inquiryId + ")");
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        recyclerMessages = findViewById(R.id.recycler_messages);
        // Stacking from the end keeps the list anchored at the bottom, so the newest messages sit
        // next to the input bar.
        LinearLayoutManager lm = new LinearLayoutManager(this); lm.setStackFromEnd(true);
        recyclerMessages.setLayoutManager(lm);
        messageAdapter = new MessageAdapter(messageList);
        recyclerMessages.setAdapter(messageAdapter);

        editMessage = findViewById(R.id.edit_message);
        btnSend = findViewById(R.id.btn_send);
        layoutInputBar = findViewById(R.id.layout_input_bar);
        textChatDisabled = findViewById(R.id.text_chat_disabled);

        String statusFromIntent = getIntent().getStringExtra("status");
        // Applied before any network call so a closed inquiry hides the input at once; later
        // status sources overwrite this.
        if (statusFromIntent != null) updateChatStatus(statusFromIntent);

        apiService = RetrofitClient.getApiService();
        btnSend.setOnClickListener(v -> sendMessage());
        initFirebaseAndLoadHistory();
    }

    /**
     * Disables chat when the trimmed status equals "resolved" or "closed", ignoring case (for
     * example "Resolved " disables, "Pending" re-enables). The flag changes immediately, while
     * view changes are posted with runOnUiThread because Firebase and Retrofit callbacks also call
     * this. If the layout lacks the input bar or the disabled label, it instead enables or
     * disables the text box and button and swaps the hint.
     */
    private void updateChatStatus(String status) {
        if (status == null) return;
        boolean shouldDisable = "resolved".equalsIgnoreCase(status.trim()) || "closed".equalsIgnoreCase(status.trim());
        isChatDisabled = shouldDisable;
        runOnUiThread(() -> {
            if (layoutInputBar != null && textChatDisabled != null) {
                if (shouldDisable) { layoutInputBar.setVisibility(View.GONE); textChatDisabled.setVisibility(View.VISIBLE); }
                else { layoutInputBar.setVisibility(View.VISIBLE); textChatDisabled.setVisibility(View.GONE); }
            } else {
                if (editMessage != null) editMessage.setEnabled(!shouldDisable);
                if (btnSend != null) btnSend.setEnabled(!shouldDisable);
                if (shouldDisable && editMessage != null) editMessage.setHint("This inquiry is resolved. Chat disabled.");
                else if (editMessage != null) editMessage.setHint("Type a message...");
            }
        });
    }

    private void initFirebaseAndLoadHistory() {
        FirebaseDatabase database = FirebaseDatabase.getInstance(FIREBASE_RTDB_URL);
        // Both references share the inquiry's node, for example id 42 gives inquiries/42/messages
        // and inquiries/42/status.
        chatRef = database.getReference("inquiries").child(String.valueOf(inquiryId)).child("messages");
        statusRef = database.getReference("inquiries").child(String.valueOf(inquiryId)).child("status");
        statusListener = new ValueEventListener() {
            @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing status node yields null and is ignored, so the current chat state is
                // kept.
                String status = snapshot.getValue(String.class);
                if (status != null) updateChatStatus(status);
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        // A ValueEventListener fires once with the current value when attached and again on every
        // change, so a status change made elsewhere disables the chat live.
        statusRef.addValueEventListener(statusListener);

        apiService.getInquiryMessages(inquiryId).enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                if (response.isSuccessful()) {
                    // The server can report the status alongside the history; it is applied even
                    // when the body is empty.
                    String headerStatus = response.headers().get("X-Inquiry-Status");
                    if (headerStatus != null) updateChatStatus(headerStatus);
                    if (response.body() != null) {
                        for (Message msg : response.body()) {
                            // History ids are registered here so that the replay of existing
                            // children by the child listener skips them.
                            displayedMessageKeys.add(String.valueOf(msg.getMessageid()));
                            messageList.add(msg);
                        }
                        messageAdapter.notifyDataSetChanged();
                        if (!messageList.isEmpty()) recyclerMessages.scrollToPosition(messageList.size() - 1);
                    }
                }
                // Attached only after history is loaded, because onChildAdded first replays every
                // existing child; registering history keys first keeps those replays from
                // duplicating rows.
                attachFirebaseRealtimeListener();
            }
            // Attaching on failure too means live messages still appear when the history request
            // fails.
            @Override public void onFailure(Call<List<Message>> call, Throwable t) { attachFirebaseRealtimeListener(); }
        });
    }

    private void attachFirebaseRealtimeListener() {
        // Guards against attaching the listener twice, or after onDestroy, which could no longer remove it.
        if (chatEventListener != null || isDestroyed()) return;
        chatEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Message msg = snapshot.getValue(Message.class);
                if (msg != null) {
                    // A positive id such as 17 becomes "17", matching the key history used;
                    // otherwise the Firebase child key is used. A null key skips the duplicate
                    // check entirely.
                    String msgKey = msg.getMessageid() > 0 ? String.valueOf(msg.getMessageid()) : snapshot.getKey();
                    if (msgKey != null && displayedMessageKeys.contains(msgKey)) return;
                    if (msgKey != null) displayedMessageKeys.add(msgKey);
                    messageList.add(msg);
                    messageAdapter.notifyItemInserted(messageList.size() - 1);
                    recyclerMessages.scrollToPosition(messageList.size() - 1);
                }
            }
            // Only additions are reflected; edits, deletions, moves and cancellation leave the
            // list unchanged.
            @Override public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}
            @Override public void onChildRemoved(@NonNull DataSnapshot snapshot) {}
            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        chatRef.addChildEventListener(chatEventListener);
    }

    private void sendMessage() {
        // Client-side block only; the server may still refuse with 403, which the error branch
        // below maps to a disabled chat.
        if (isChatDisabled) {
            Toast.makeText(this, "This inquiry is marked as resolved. Chat is disabled.", Toast.LENGTH_SHORT).show();
            return;
        }
        String text = editMessage.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        // The box is cleared before the request is sent, and the sent text is not added to
        // messageList here.
        editMessage.setText("");
        Map<String, Object> body = new HashMap<>();
        body.put("inquiryid", inquiryId); body.put("sender_type", "user"); body.put("message", text);
        apiService.sendInquiryMessage(body).enqueue(new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // success must be a Boolean in the JSON; a missing or false value shows the
                    // server's error string, or a generic one when that is empty.
                    Boolean success = (Boolean) response.body().get("success");
                    if (success == null || !success) {
                        String error = (String) response.body().get("error");
                        Toast.makeText(UserInquiryMessagesActivity.this, TextUtils.isEmpty(error) ? "Failed to send message" : error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // For a non-2xx reply, the error body is parsed as JSON to find an "error"
                    // field; any read or parse failure keeps the default text.
                    String errorMsg = "Failed to send message";
                    try {
                        if (response.errorBody() != null) {
                            String errorBody = response.errorBody().string();
                            JSONObject json = new JSONObject(errorBody);
                            if (json.has("error")) errorMsg = json.getString("error");
                        }
                    } catch (Exception e) {}
                    Toast.makeText(UserInquiryMessagesActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    // A 403 is treated as the inquiry being closed, so the chat is disabled
                    // locally without waiting for the status listener.
                    if (response.code() == 403) updateChatStatus("Resolved");
                }
            }
            @Override public void onFailure(Call<Map<String, Object>> call, Throwable t) { Toast.makeText(UserInquiryMessagesActivity.this, "Network error", Toast.LENGTH_SHORT).show(); }
        });
    }

    /**
     * Removing the listeners stops Firebase from calling into a destroyed activity; the null
     * checks cover the early finish in onCreate before any reference was created.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (chatRef != null && chatEventListener != null) chatRef.removeEventListener(chatEventListener);
        if (statusRef != null && statusListener != null) statusRef.removeEventListener(statusListener);
    }
}
