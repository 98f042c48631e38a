/*
 * A key and value pair stored as a LitePal row; it has setters only.
 */
package app.cytario.speedboostervpn.Model;

import org.litepal.crud.LitePalSupport;

public class Ad extends LitePalSupport {
    private String key;
    private String value;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
