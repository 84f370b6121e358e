/*
 * Gson model of the account reply as LPAWSIOTAccount.post reads it. code is a string, and only "0"
 * counts as success. A refused call passes message to onFailure. At sign-in, a non-empty
 * result.username takes priority over the name that was typed.
 */
package com.zentalia.lpvr.lpvrbean;

/** The IoT account API's answer: {code, message, result {username, email, userStatus}}. */
public class ResponseEntity {
    private String code;
    private String message;
    /**
     * Null when the reply has no result object; sign-in checks for this before reading the
     * username.
     */
    private ResultBean result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private String username;
        private String email;
        private String userStatus;

        public String getUsername() {
            return username;
        }

        public String getEmail() {
            return email;
        }

        public String getUserStatus() {
            return userStatus;
        }
    }
}
