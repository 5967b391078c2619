package app.brinomex;

/**
 * Static and mutable: a single copy shared by the whole process, starting empty.
 */
public class Config {
    public static String rec = "";
    public static String dmt ="";
}
