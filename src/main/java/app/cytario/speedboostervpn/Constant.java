package app.cytario.speedboostervpn;

public class Constant {
    // The backend's base URL: by default the backend stand-in (stubs/backend) on this machine.
    public static String domain = "http://localhost:8093";
}
