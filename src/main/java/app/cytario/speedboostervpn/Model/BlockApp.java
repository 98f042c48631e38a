/*
 * A LitePal row holding one package name, set once by the constructor.
 */
package app.cytario.speedboostervpn.Model;

import org.litepal.crud.LitePalSupport;

public class BlockApp extends LitePalSupport {
    private String packageName;

    public BlockApp(String packageName) {
        this.packageName = packageName;
    }
}
