/*
 * Callback that receives the SDK components; AnalyticsDispatcher calls run only once they are set.
 */
package norlenor.config;

import com.dorbevex.config.SdkComponents;

public interface AnalyticsConsumer {
    public void run(SdkComponents sdk);
}
