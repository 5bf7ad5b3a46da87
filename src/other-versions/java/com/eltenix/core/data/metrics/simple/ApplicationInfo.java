/*
 * Records application details as metric parameters: the SDK version, the package name as bundleId,
 * the code and app versions, and the install source.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.AppInfoUtils;

public final class ApplicationInfo extends Metric {

    private static final long serialVersionUID = 3534202138558134410L;

    public ApplicationInfo(final Context context) {
        super("ApplicationInfo", "ai");
        addParameter("sdkVersion", ElteNix.getSdkVersion());
        addParameter("bundleId", context.getPackageName());
        addParameter("codeVersion", AppInfoUtils.getCodeVersion(context));
        addParameter("appVersion", AppInfoUtils.getAppVersion(context));
        // The install source is added only when it is non-null, so that key can be missing from
        // the metric.
        String installationSource = AppInfoUtils.getInstallSource(context);
        if (installationSource != null)
            addParameter("installationSource", installationSource);
    }
}
