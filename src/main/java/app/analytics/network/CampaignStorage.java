/*
 * Maps campaign identifiers to paths in the external cache: downloaded zip archives go in fa_in
 * and unpacked content in fa_out. init creates both folders and must run before the path methods,
 * since the static directories stay null until it does. Readiness and the index URL depend on the
 * unpacked folder, and deletion clears both places.
 */
package app.analytics.network;

import android.content.Context;

import java.io.File;

import app.campaign.Campaign;
import app.campaign.InAppTemplateCampaign;
import app.integration.util.FileUtils;
import app.integration.util.Logger;

public class CampaignStorage
{
    private static final Logger log = new Logger(CampaignStorage.class);

    private static File inDir = null;

    private static File outDir = null;

    public static void init(Context context)
    {
        inDir = new File(context.getExternalCacheDir(), "fa_in");
        if (!inDir.exists())
        {
            inDir.mkdirs();
        }
        outDir = new File(context.getExternalCacheDir(), "fa_out");
        if (!outDir.exists())
        {
            outDir.mkdirs();
        }
        log.debug("INDEX OUTPUT :" + outDir.getAbsolutePath());
    }

    /**
     * Missing entries are skipped and a failed deletion is only logged; nothing is reported back
     * to the caller.
     */
    public static void deleteCampaign(String identifier) {
        File zipFile = CampaignStorage.getZipFile(identifier);
        File unzipedFolder = CampaignStorage.getCampaignDir(identifier);
        if (zipFile.exists()) {
            boolean deleted = zipFile.delete();
            if (deleted) {
                log.debug("Zip file for this identifier campaign " + identifier + " deleted.");
            } else {
                log.debug("Zip file for this identifier campaign " + identifier + " could not be deleted.");
            }
        }
        if (unzipedFolder.exists()) {
            boolean deleted = FileUtils.deleteRecursively(unzipedFolder);
            if (deleted) {
                log.debug("Folder with this identifier campaign " + identifier + " deleted.");
            } else {
                log.debug("Folder with this identifier campaign " + identifier + " could not be deleted.");
            }
        }
    }

    public static boolean isCampaignReady(Campaign campaign)
    {
        // Only template campaigns need files on disk, so any other type counts as ready; a
        // template one needs its unpacked folder and the index.html inside it.
        if ((campaign instanceof InAppTemplateCampaign))
        {
            File campaignDir = getCampaignDir(campaign.getIdentifier());
            if (!campaignDir.exists()) {
                return false;
            }
            File index = new File(campaignDir.getAbsolutePath() + "/index.html");
            if (!index.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the file URL without checking that index.html exists; isCampaignReady makes that
     * check.
     */
    public static String getIndexUrl(String campaignUdid)
    {
        File campaignDir = getCampaignDir(campaignUdid);
        return "file://" + campaignDir.getAbsolutePath() + "/index.html";
    }

    public static File getCampaignDir(String campaignUdid)
    {
        return new File(outDir, sanitizeName(campaignUdid));
    }

    public static File getZipFile(String campaignUdid)
    {
        return new File(inDir, sanitizeName(campaignUdid) + ".zip");
    }

    /**
     * Every character outside letters, digits and a few punctuation marks becomes '_', so 'a/b c'
     * turns into 'a_b_c' and cannot point into another folder. Dots survive, so '.' and '..'
     * become '_' and '__' to stop the name meaning the folder itself or its parent.
     */
    private static String sanitizeName(String s)
    {
        String name = s.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
        if (name.equals(".") || name.equals("..")) {
            return name.replace('.', '_');
        }
        return name;
    }
}
