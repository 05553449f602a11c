/*
 * Plain holder of the signed-in user's email, display name, registration date, id and phone,
 * filled through setters; the registration date and id have no getters and are read only by
 * toString.
 */
package ai.dalridex.ixritra.opencart.item;

/**
 * The signed-in user, as OpenCartManager.getCurrentUser builds it from the Firebase user.
 */
public class User {
    private String email;
    private String displayName;
    private String registrationDate;
    private String userID;
    private String phone;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // One-line text of four fields for logs; the phone is left out, and a field that was never
        // set prints as null.
        return "User{email='" + email + "', displayName='" + displayName + "', registrationDate='" + registrationDate + "', userID='" + userID + "'}";
    }
}
