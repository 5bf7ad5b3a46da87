/*
 * Builds an "ai" metric that describes the host app: the SDK version, the package name, the code
 * and app versions read through AppUtils, and the installer package when one is reported.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.AppUtils;

/**
 * Metric represents information about application.
 *
 */
public final class ApplicationInfo extends Metric {

    private static final long serialVersionUID = 3534202138558134410L;

    /**
     * Instance constructor.
     *
     * @param ctx Instance of Context object.
     */
    public ApplicationInfo(Context ctx) {

        super("ApplicationInfo", "ai");

        addParameter("sdkVersion", ElteNix.getSdkVersion());
        addParameter("bundleId", ctx.getPackageName());
        addParameter("codeVersion", AppUtils.getCodeVersion(ctx));
        addParameter("appVersion", AppUtils.getAppVersion(ctx));

        // A null installer leaves out the installationSource key entirely; the other four keys are
        // always added.
        String installerPackage = AppUtils.getInstallationSource(ctx);
        if (installerPackage != null) {
            addParameter("installationSource", installerPackage);
        }
    }

}
