/*
 * Plain data holder for one setting, which Gson serialises to and from JSON in preferences. id is
 * the setting key, value is its text, etag is an optional tag, and status is an integer flag set
 * by the manager. equals and hashCode compare etag, id, value and status together and leave out
 * kind, so two settings that differ only in kind are equal.
 */
package com.velberia.calendar.common;

public class UISetting {

    /**
     * Gson serialises this with the other fields, but it takes no part in equals, hashCode or
     * toString.
     */
    private String kind = "calendar#setting";
    private String etag;
    private String id;
    private String value;
    private int status;

    @Override
    public String toString() {
        return "UISetting{" +
                "etag='" + etag + '\'' +
                ", id='" + id + '\'' +
                ", value='" + value + '\'' +
                ", status=" + status +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Starts false, so a null argument or an object of another class falls through to false.
        boolean res = false;
        if (this == o) res = true;
        else if (o != null && getClass() == o.getClass()) {
            UISetting setting = (UISetting) o;
            if (status != setting.status) res = false;
            else if (etag != null ? !etag.equals(setting.etag) : setting.etag != null)
                res = false;
            else if (id != null ? !id.equals(setting.id) : setting.id != null) res = false;
            else
                res = value != null ? value.equals(setting.value) : setting.value == null;
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier 31, in the order etag, id, value, status.
        // These are the same fields equals checks, and a null string counts as 0.
        int result = etag != null ? etag.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + status;
        return result;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
