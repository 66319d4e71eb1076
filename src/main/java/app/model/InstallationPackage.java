/*
 * Describes an installation package: version, url, signature, info text, a force flag and a
 * status. fromJson builds one from a JSON object.
 */
package app.model;

import org.json.JSONObject;

public final 
class InstallationPackage {
    
    public String version;
    public String url;
    public String signature;
    public String info;
    public boolean force;
    public int status;

    public static 
    InstallationPackage fromJson(JSONObject jsonObject) {
        InstallationPackage installationPackage = new InstallationPackage();
        // optString does not throw on missing keys, so an absent string field gets a default value
        // instead.
        installationPackage.version = jsonObject.optString("version");
        installationPackage.url = jsonObject.optString("url");
        installationPackage.signature = jsonObject.optString("signature");
        installationPackage.info = jsonObject.optString("info");
        // Only the integer 1 sets force; 0, 2 or a missing key all give false.
        installationPackage.force = jsonObject.optInt("force", 0) == 1;
        // A missing status reads as 0.
        installationPackage.status = jsonObject.optInt("status", 0);
        return installationPackage;
    }

    @Override
    public 
    String toString() {
        return "InstallationPackage{" +
                "version=\'" + version + '\'' +
                ", url=\'" + url + '\'' +
                ", signature=\'" + signature + '\'' +
                ", info=\'" + info + '\'' +
                ", force=" + force +
                ", status=" + status + '}';
    }
    
}
