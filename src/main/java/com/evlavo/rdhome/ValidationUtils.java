package com.evlavo.rdhome;

import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Utility class for input validation.
 * Provides Philippine phone number validation and API error parsing.
 */
public class ValidationUtils {

    /**
     * Validates a Philippine mobile phone number.
     * Accepts formats: 09171234567, +639171234567, 639171234567
     * Returns true if the phone number is valid, false otherwise.
     * 
     * @param phone The phone number to validate
     * @return true if valid Philippine mobile number, false otherwise
     */
    public static boolean isValidPhilippinePhone(String phone) {
        // Null is rejected before any cleaning.
        if (phone == null) {
            return false;
        }
        
        // Remove any spaces, dashes, or parentheses
        String cleaned = phone.replaceAll("[\\s\\-\\(\\)]+", "");
        
        // Normalize +639XXXXXXXXX to 09XXXXXXXXX
        if (cleaned.startsWith("+639") && cleaned.length() == 13) {
            // "+63 917-123-4567" cleans to "+639171234567", which is 13 characters, and becomes
            // "09171234567". Other lengths are left as they are and fail the final match.
            cleaned = "09" + cleaned.substring(4);
        } else if (cleaned.startsWith("639") && cleaned.length() == 12) {
            // "639171234567" (12 characters) becomes "09171234567".
            cleaned = "09" + cleaned.substring(3);
        }
        // 11 digits starting with 09
        return cleaned.matches("^09\\d{9}$");
    }

    /**
     * Returns a user-friendly phone validation error message.
     */
    public static String getPhoneErrorMessage() {
        return "Invalid Philippine phone number. Must be 11 digits starting with 09 (e.g. 09171234567)";
    }

    /**
     * Parses error response from API and extracts user-friendly error message.
     * Reads the "error" or "message" value and the optional "field" name.
     * 
     * @param errorBody The error response body from the API
     * @param defaultMessage Default message if parsing fails
     * @return Parsed error object with message and field name
     */
    public static ParsedError parseError(ResponseBody errorBody, String defaultMessage) {
        String message = defaultMessage;
        String field = null;
        
        if (errorBody != null) {
            try {
                // string() consumes the body, so it can be read only once. A body that is not a
                // JSON object throws, and the default message and null field are kept.
                String json = errorBody.string();
                JSONObject jsonObj = new JSONObject(json);
                
                // Extract error message
                if (jsonObj.has("error") && !jsonObj.isNull("error")) {
                    // "error" takes precedence over "message" when both are present.
                    message = jsonObj.getString("error");
                } else if (jsonObj.has("message") && !jsonObj.isNull("message")) {
                    message = jsonObj.getString("message");
                }
                
                // Extract field name if present (for field-specific errors)
                if (jsonObj.has("field") && !jsonObj.isNull("field")) {
                    field = jsonObj.getString("field");
                }
                
            } catch (Exception e) {
                // Reading or parsing failed, keep what was found so far
            }
        }
        
        // The message is null only when defaultMessage is null and no message was parsed.
        return new ParsedError(message, field);
    }
    
    /**
     * Extracts error message from API response.
     */
    public static String extractErrorMessage(ResponseBody errorBody, String defaultMessage) {
        ParsedError parsed = parseError(errorBody, defaultMessage);
        return parsed.getMessage();
    }
    
    /**
     * Checks if error is related to phone validation.
     */
    public static boolean isPhoneValidationError(String errorMessage) {
        if (errorMessage == null) return false;
        String lowerMsg = errorMessage.toLowerCase();
        // This is a case-insensitive substring match, so words such as "telephone" also count.
        return lowerMsg.contains("phone") || 
               lowerMsg.contains("mobile") ||
               lowerMsg.contains("contactnum");
    }
    
    /**
     * Represents a parsed error response with message and field information.
     */
    public static class ParsedError {
        private final String message;
        private final String field;
        
        public ParsedError(String message, String field) {
            this.message = message;
            this.field = field;
        }
        
        public String getMessage() {
            return message;
        }
        
        public String getField() {
            return field;
        }
        
        public boolean isPhoneError() {
            // Matches the field name "phone" or "contactnum" exactly, ignoring case, or the same
            // keywords as isPhoneValidationError within the message.
            return "phone".equalsIgnoreCase(field) || 
                   "contactnum".equalsIgnoreCase(field) ||
                   (message != null && (
                       message.toLowerCase().contains("phone") ||
                       message.toLowerCase().contains("mobile") ||
                       message.toLowerCase().contains("contactnum")
                   ));
        }
    }
}
