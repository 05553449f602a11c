/*
 * Value type for a country whose equality and hash rest only on isoCode2. The one-argument
 * constructor makes a bare key, with name and dialing code null and image id 0, that still equals
 * a full Country with the same code, so it works for lookups.
 */
package ai.ixritra.aibooks.checkout.item;

public class Country {

    private String name;
    private String isoCode2;
    private String dialingCode;
    private int imageResourceId;

    public Country(String isoCode2) {
        this.isoCode2 = isoCode2;
    }

    public Country(String countryName, String isoCode2, String dialingCode, int imageResourceId) {
        this.name = countryName;
        this.isoCode2 = isoCode2;
        this.dialingCode = dialingCode;
        this.imageResourceId = imageResourceId;
    }

    public String getName() {
        return name;
    }

    public String getDialingCode() {
        return dialingCode;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Country country = (Country) o;
        // Throws NullPointerException when this object's isoCode2 is null.
        return isoCode2.equals(country.isoCode2);
    }

    @Override
    public int hashCode() {
        return isoCode2.hashCode();
    }

}
