package app.brinomex;

/**
 * Static and mutable: a single copy shared by the whole process, starting empty.
 */
public class Config {
    public static String rec = "";
    public static String dmt ="";
    /**
     * Where the registration request goes; the system property app.brinomex.baseUrl points it
     * elsewhere, such as the server stand-in in stubs/.
     */
    public static String baseUrl = System.getProperty("app.brinomex.baseUrl", "http://api.vendor.example");
}
