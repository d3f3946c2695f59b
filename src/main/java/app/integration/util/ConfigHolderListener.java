/*
 * Callback that copies the SDK configuration into slot 0 of an array it shares with its caller, so
 * the caller can read it after the callback runs.
 */
package app.integration.util;

import sdk.SdkInfo.SdkConfig;
import norlenor.config.AnalyticsConsumer;
import com.dorbevex.config.SdkComponents;

final class ConfigHolderListener implements AnalyticsConsumer {

    final SdkConfig[] configs;

    ConfigHolderListener(SdkConfig[] configs) {
        this.configs = configs;
    }

    @Override
    public void run(SdkComponents components) {
        configs[0] = components.getConfig();
    }
}
