/*
 * Fetches branding (id, name, primary colour, logo URL) for an access token and keeps it in fields
 * read through getters. The constructor sets a default colour and logo, then requestBrand asks the
 * network manager for the brand. On success the values are taken from the response and written to
 * the Program row found by the same token. On a network error they are read back from that row
 * instead. The callback's brandSuccess fires after either outcome, but not at all when the token
 * is null or empty.
 */
package com.telvetro.hep.go.data;

import com.google.android.gms.dynamite.g;
import com.telvetro.core.network.ErrorType;
import com.telvetro.core.network.NetworkErrorHandler;
import com.telvetro.hep.go.HepApplication;
import com.telvetro.hep.go.data.table.Program;
import com.telvetro.hep.go.model.BrandResponse;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import retrofit2.Response;

@Instrumented
public class BrandManager {
    private static final String TAG = g.i0("BrandManager");
    /**
     * Prepended to the colour from the response, so a body value of FF8800 is stored as #FF8800;
     * values read from the cache already carry it.
     */
    public static final String BRAND_PREFIX = "#";
    public static final int MEDBRIDGE_BRAND_ID = 0;

    /**
     * Only a successful response changes the id; the cache path leaves it at this default because
     * the Program row holds no brand id.
     */
    private int _id = MEDBRIDGE_BRAND_ID;
    private String _name;
    private String _primaryColor;
    private String _logoUrl;
    private String _accessCode;
    private BrandCallback _callback;

    public BrandManager(String token, BrandCallback callback) {
        _callback = callback;
        _primaryColor = "#006EDB";
        _logoUrl = "https://assets.example/hep-go/go-logo.png";
        requestBrand(token);
    }

    private void requestBrand(String token) {
        // A missing token means no request and no callback; the constructor defaults remain and
        // _accessCode stays null.
        if (token == null || token.isEmpty())
            return;
        _accessCode = token;

        HepApplication.networkManager.getBranding(token, new NetworkErrorHandler<BrandResponse>() {
            @Override
            public void genericError(ErrorType error, String statusLine) {
                super.genericError(error, statusLine);

                readValuesFromCache();

                LogInstrumentation.e("Whitelabel", "CALLBACK: reading for cache name=" + _name);
                // Called even after a failure, so listeners get the same signal whether the values
                // came from the network, the cache or the defaults.
                _callback.brandSuccess();
            }

            @Override
            public void success(Response<BrandResponse> response) {
                _id = response.body().getBrandId();
                _name = response.body().getName();
                _primaryColor = com.telvetro.hep.go.data.BrandManager.BRAND_PREFIX + response.body().getPrimaryColor();
                _logoUrl = response.body().getLogo();

                LogInstrumentation.d(TAG, "CALLBACK: got new brand name=" + _name);
                cacheValues();
                _callback.brandSuccess();
            }
        });
    }

    private void cacheValues() {
        Program program = new Program().getByToken(_accessCode);
        program.setBrandName(_name);
        program.setBrandPrimaryColor(_primaryColor);
        program.setBrandLogoUrl(_logoUrl);

        // Brand values are written only to a Program row that already exists for this token; no
        // row is created here.
        if(!program.isNew)
            program.save();
    }

    private void readValuesFromCache() {
        Program program = new Program().getByToken(_accessCode);
        // Without a stored row, the fields keep their constructor defaults and _name stays null.
        if(program.isNew) {
            LogInstrumentation.e(TAG, "no network and no cached values found, using Acme default values");
            return;
        }

        _name = program.getBrandName();
        _primaryColor = program.getBrandPrimaryColor();
        _logoUrl = program.getBrandLogoUrl();
    }


    @Instrumented
    public interface BrandCallback {
        void brandSuccess();
    }

    public int getBrandId() {
        return _id;
    }

    public String getLogoUrl() {
        return _logoUrl;
    }

    public String getPrimaryColor() {
        return _primaryColor;
    }

    public String getName() {
        return _name;
    }
}
