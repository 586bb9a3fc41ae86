/*
 * Stand-in for SageTV's sage.SageTVPlugin (SageTV is the host program; it is not served by any
 * registry). Only the methods the plug-in implements.
 */
package sage;

public interface SageTVPlugin {
    void start();
    void stop();
    void destroy();
    String[] getConfigSettings();
    String getConfigValue(String setting);
    String[] getConfigValues(String setting);
    int getConfigType(String setting);
    void setConfigValue(String setting, String value);
    void setConfigValues(String setting, String[] values);
    String[] getConfigOptions(String setting);
    String getConfigHelpText(String setting);
    String getConfigLabel(String setting);
    void resetConfig();
}
