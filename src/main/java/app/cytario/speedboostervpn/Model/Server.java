/*
 * One server stored as a LitePal row: strings for its file, active value, place, country code,
 * address and signal, plus four boolean flags that stay false until set. LitePal maps each private
 * field to a column, so renaming one changes the stored table. Only city and country can be read
 * back through getters, and MainActivity builds its list labels from them.
 */
package app.cytario.speedboostervpn.Model;

import org.litepal.crud.LitePalSupport;

public class Server extends LitePalSupport {
    private String file;
    private String active;
    private String city;
    private String country;
    private String countryCode;
    private String ip;
    private String signal;
    private boolean vip;
    private boolean demo;
    private boolean premium;
    private boolean fastest;

    public void setFile(String file) {
        this.file = file;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setFastest(boolean fastest) {
        this.fastest = fastest;
    }
}
