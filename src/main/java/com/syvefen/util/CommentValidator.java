package com.syvefen.util;

/**
 * Provides a way to validate comments
 */
public class CommentValidator {

    public ValidationResult validate(String commentText) {
        boolean result = true;
        String message = null;

        if (commentText == null || commentText.length() < 1) {
            result = false;
            message = "The comment cannot be empty";
        } else if (commentText.length() > 300) {
            result = false;
            message = "The total length of the comment cannot exceed 300 characters";
        } else if (!hasValidHashtags(commentText)) {
            result = false;
            message = "The comment cannot contain more than 4 hashtags";
        } else if (!hasValidUrls(commentText)) {
            result = false;
            message = "The comment cannot contain more than 1 URL";
        } else if (!hasMixedCase(commentText)) {
            result = false;
            message = "The comment cannot consist of all capital letters";
        }

        return new ValidationResult(result, message);
    }

    private boolean hasValidHashtags(String commentText) {
        String stripped = commentText.replace("#", "");
        return commentText.length() - stripped.length() <= 4;
    }

    private boolean hasValidUrls(String commentText) {
        String stripped = commentText.replace("http://", "");
        String strippedSecure = commentText.replace("https://", "");
        // number of removed characters divided by the prefix length gives the number of URLs,
        // plain and secure
        return (commentText.length() - stripped.length()) / "http://".length()
                + (commentText.length() - strippedSecure.length()) / "https://".length() <= 1;
    }

    private boolean hasMixedCase(String commentText) {
        // Only letters count: digits, spaces and punctuation are neither case. A comment without
        // letters passes.
        int letterCount = 0;
        int upperCaseCount = 0;

        for (int index = 0; index < commentText.length(); index++) {
            char character = commentText.charAt(index);
            if (Character.isLetter(character)) {
                letterCount++;
            }
            if (Character.isUpperCase(character)) {
                upperCaseCount++;
            }
        }

        return upperCaseCount < letterCount || letterCount == 0 ? true : false;
    }

    /**
     * Small class to bundle the result of the validation with possible messages
     */
    public static class ValidationResult {
        public boolean valid;
        public String message;

        public ValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
    }
}
