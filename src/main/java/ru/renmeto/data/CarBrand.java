/*
 * Value object for a brand, a name and a url, with equality and hashing over both fields so brands
 * can be compared or kept in hash-based collections.
 */
package ru.renmeto.data;

/**
 * Two brands are equal when both name and url are equal (either may be null).
 */
public class CarBrand {

    private String name;
    private String url;

    public CarBrand() {
    }

    public CarBrand(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CarBrand)) {
            return false;
        }
        CarBrand other = (CarBrand) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (url == null ? other.url == null : url.equals(other.url));
    }

    @Override
    public int hashCode() {
        // Hashes a null field as 0, matching equals, which treats two nulls as equal; e.g. name
        // "a" (hash 97) and url null give 31 * 97 + 0 = 3007.
        int result = name != null ? name.hashCode() : 0;
        return 31 * result + (url != null ? url.hashCode() : 0);
    }
}
