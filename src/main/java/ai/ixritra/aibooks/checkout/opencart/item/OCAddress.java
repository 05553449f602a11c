/*
 * Maps one saved account address between JSON and Java, with a getter and a setter for each field,
 * so an address can be read from a response, edited and serialized again. Gson fills the private
 * fields by reflection from the key in each SerializedName, so the Java names may differ from the
 * wire names. The numeric ids are primitive ints, so an address whose JSON lacks them reads as id
 * 0 rather than null.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

/**
 * An address of the customer's store account, under the store's own field names.
 */
public class OCAddress {

    @SerializedName("address_id")
    private int addressId;

    @SerializedName("firstname")
    private String firstname;

    @SerializedName("lastname")
    private String lastname;

    @SerializedName("company")
    private String company;

    /**
     * The wire keys here are address_1 and address_2, with underscores. ShippingAddress reads
     * address1 and address2 without them, so the same JSON does not fill both classes.
     */
    @SerializedName("address_1")
    private String address1;

    @SerializedName("address_2")
    private String address2;

    @SerializedName("city")
    private String city;

    @SerializedName("postcode")
    private String postcode;

    @SerializedName("country")
    private String country;

    /**
     * Country and state each come as a display name plus a numeric id. The two are stored
     * separately, and nothing here checks that they agree.
     */
    @SerializedName("country_id")
    private int countryId;

    @SerializedName("state")
    private String state;

    @SerializedName("state_id")
    private int stateId;

    /**
     * Both ISO codes are stored as plain strings, with no check on length or case.
     */
    @SerializedName("isoCode2")
    private String isoCode2;

    @SerializedName("isoCode3")
    private String isoCode3;

    /**
     * Telephone is a free string, and nothing here checks its format.
     */
    @SerializedName("telephone")
    private String telephone;

    public int getAddressId() {
        return addressId;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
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

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
}
