/*
 * Models a brand record: its id, name and timestamps, plus nested asset and color objects. getLogo
 * and getPrimaryColor step into those nested objects and return null when the nested object is
 * absent, so callers get a missing value instead of an exception.
 */
package com.telvetro.hep.go.model;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class BrandResponse {
    private BrandAsset assets;
    private int brand_id;
    private BrandColor colors;
    private String created_at;
    private String name;
    private String updated_at;

    @Instrumented
    public class BrandAsset {
        private String logo;

        private BrandAsset() {
        }
    }

    @Instrumented
    public class BrandColor {
        private String primary;

        private BrandColor() {
        }
    }

    public int getBrandId() {
        return this.brand_id;
    }

    /**
     * Returns null both when assets is missing and when assets holds no logo.
     */
    public String getLogo() {
        BrandAsset brandAsset = this.assets;
        if (brandAsset != null) {
            return brandAsset.logo;
        }
        return null;
    }

    public String getName() {
        return this.name;
    }

    public String getPrimaryColor() {
        BrandColor brandColor = this.colors;
        if (brandColor != null) {
            return brandColor.primary;
        }
        return null;
    }
}
