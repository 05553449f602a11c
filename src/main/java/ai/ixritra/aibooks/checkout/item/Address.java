/*
 * Gson-mapped delivery address record: each field maps to the JSON key in its annotation and has a
 * plain getter and setter with no checks. Country and state are each held both as text and as a
 * numeric id. Two code fields sit beside the country. toString joins the id, name, both lines,
 * city, postcode and country into one line for logs and display.
 */
package ai.ixritra.aibooks.checkout.item;

import com.google.gson.annotations.SerializedName;

/**
 * A delivery address of the customer, as the checkout and the account screens show it.
 */
public class Address {

    /**
     * 0 when unset, as are countryId and stateId, since int fields are never null.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    /**
     * name is kept apart from firstName and lastName; nothing here derives one from the others.
     */
    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("line1")
    private String line1;

    @SerializedName("line2")
    private String line2;

    @SerializedName("city")
    private String city;

    @SerializedName("postcode")
    private String postcode;

    @SerializedName("country")
    private String country;

    /**
     * The setters do not keep country and countryId in step, so a caller changing one must set the
     * other itself.
     */
    @SerializedName("countryId")
    private int countryId;

    @SerializedName("state")
    private String state;

    /**
     * Like countryId, this is set separately from the state text and is not checked against it.
     */
    @SerializedName("stateId")
    private int stateId;

    @SerializedName("isoCode2")
    private String isoCode2;

    @SerializedName("isoCode3")
    private String isoCode3;

    @SerializedName("phone")
    private String phone;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public String getIsoCode2() {
        return isoCode2;
    }

    public void setIsoCode2(String isoCode2) {
        this.isoCode2 = isoCode2;
    }

    public String getIsoCode3() {
        return isoCode3;
    }

    public void setIsoCode3(String isoCode3) {
        this.isoCode3 = isoCode3;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // Concatenation writes any missing field as null; for example, an address with no line2
        // shows null between line1 and city. State, phone and the two code fields are left out.
        return id + ": " + name + ", " + line1 + ", " + line2 + ", " + city + " " + postcode + ", " + country;
    }
}
