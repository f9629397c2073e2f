/*
 * Carries one contact's name fields, phone number and email as public strings with no defaults, so
 * any field left unset stays null. Nothing here checks, trims or combines the values.
 */
package jp.ixveza.app.docomoshop;

/**
 * 連絡先情報保持クラス
 *
 */
public class ContactObject {
    /**
     * Plain record with public fields; each setter stores its value unchanged.
     */
    public String familyName;
    public String givenName;
    public String pfamilyName;
    public String pgivenName;
    public String tel;
    public String email;

    /**
     * Leaves every field null; callers fill them through the setters or by assigning the public
     * fields directly.
     */
    public ContactObject() {
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setPFamilyName(String pfamilyName) {
        this.pfamilyName = pfamilyName;
    }

    public void setPGivenName(String pgivenName) {
        this.pgivenName = pgivenName;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
