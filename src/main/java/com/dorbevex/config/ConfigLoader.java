/*
 * Seeds a stored consent policy from a bundled JSON asset and then answers questions about it
 * through the DataStore. The constructor reads the asset, falling back to ConsentConfig.DEFAULT,
 * and saves it when the store holds no policy or an older version. Later calls never reread the
 * asset. getConfig and isReady read the store, setTracking writes the read flag that isReady
 * returns, and processWith and flush act only while the SDK config is enabled.
 */
package com.dorbevex.config;

import android.content.Context;

import sdk.SdkInfo;
import app.consent.ConsentConfig;
import app.storage.db.DataStore;
import app.integration.util.Logger;

import com.dorbevex.android.internal.service.RequestHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ConfigLoader {

    private static final Logger LOG = new Logger(ConfigLoader.class);

    private final Context context;
    private final SdkInfo.SdkConfig sdkConfig;
    private final DataStore store;

    public ConfigLoader(final Context context, final DataStore store, final SdkInfo.SdkConfig sdkConfig) {
        this.context = context;
        this.sdkConfig = sdkConfig;
        this.store = store;
        final ConsentConfig currentPolicy = this.store.getDataWalletPolicy();
        final ConsentConfig config = this.readAssetConfig();
        // Versions are compared as floats, so a stored "1.2" against an asset "1.10" compares 1.2
        // with 1.1 and keeps the stored policy. The last argument to saveDataWallet is true only
        // when the saved version equals the default's version, which covers every fallback to
        // DEFAULT.
        if (currentPolicy == null || Float.valueOf(currentPolicy.getVersion()) < Float.valueOf(config.getVersion())) {
            this.store.saveDataWallet(config.getVersion(), config.toString(), config.getVersion().equals(ConsentConfig.DEFAULT.getVersion()));
        }
    }

    /**
     * Returns DEFAULT when the SDK is disabled, when no asset name is configured, when the JSON
     * has no true "success" flag or no "result" object, and when opening, reading or parsing
     * throws.
     */
    private ConsentConfig readAssetConfig() {
        if (!this.sdkConfig.isEnabled() || !this.hasAssetFile()) {
            return ConsentConfig.DEFAULT;
        }
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = this.context.getAssets().open(getAssetFileName());
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            final StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops the line breaks, so the lines are joined with nothing between them
            // before parsing.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            final JSONObject jsonObject = new JSONObject(new JSONTokener(stringBuilder.toString()));
            if (jsonObject.optBoolean("success", false)) {
                final JSONObject resultObject = jsonObject.optJSONObject("result");
                if (resultObject != null) {
                    return ConsentConfig.parse(resultObject);
                }
            }
            return ConsentConfig.DEFAULT;
        }
        catch (Exception parseError) {
            LOG.error("Found problem to parse the following file: " + this.getAssetFileName());
            return ConsentConfig.DEFAULT;
        }
        finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception closeError) {
                LOG.debug(closeError.toString());
            }
        }
    }

    private String getAssetFileName() {
        return this.sdkConfig.getAssetFileName();
    }

    private boolean hasAssetFile() {
        return this.sdkConfig.getAssetFileName() != null;
    }

    public void flush() {
        if (this.sdkConfig.isEnabled()) {
            this.sdkConfig.sync();
        }
    }

    /**
     * Only asks the handler to retrieve the policy when enabled; SdkComponents.start calls this
     * after the SDK init request.
     */
    void processWith(final RequestHandler requestHandler) {
        if (this.sdkConfig.isEnabled()) {
            requestHandler.requestPolicyRetrieve();
        }
    }

    public void setTracking(final boolean updateDataWalletRead) {
        this.store.updateDataWalletRead(updateDataWalletRead);
    }

    public boolean isEnabled() {
        return this.sdkConfig.isEnabled();
    }

    public boolean isReady() {
        return this.store.getDataWalletIsRead();
    }

    public ConsentConfig getConfig() {
        final ConsentConfig dataWalletPolicy = this.store.getDataWalletPolicy();
        // Falls back to DEFAULT so callers never receive null, even before any policy has been
        // saved.
        return (dataWalletPolicy == null) ? ConsentConfig.DEFAULT : dataWalletPolicy;
    }
}
