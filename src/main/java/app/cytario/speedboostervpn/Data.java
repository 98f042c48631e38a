package app.cytario.speedboostervpn;

public class Data {
    // Whether the last app details request got an answer.
    public static boolean isAppDetails = false;
}
