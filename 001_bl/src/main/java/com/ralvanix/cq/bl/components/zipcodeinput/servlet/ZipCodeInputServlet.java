/*
 * Serves GET requests for the component's resource type when they carry the "zipCodeService"
 * selector and the json extension, and looks up the market for a zip code. The zip code comes from
 * the second selector and must be exactly five digits. A valid zip code is handed, together with
 * the request, to the injected ZipCodeInputService. The ZipCodeMarket it returns is flattened into
 * a JSON array with one object per named market segment. The bind and unbind methods keep the two
 * referenced services current as they come and go.
 */
package com.ralvanix.cq.bl.components.zipcodeinput.servlet;

import com.ralvanix.cq.bl.components.zipcodeinput.entity.MarketSegment;
import com.ralvanix.cq.bl.components.zipcodeinput.entity.ZipCodeMarket;
import com.ralvanix.cq.bl.components.zipcodeinput.service.ZipCodeInputService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;

/**
 * ZipCodeInputServlet.
 * This servlet will be used by ZipCodeInput Component to return json object
 */
@SlingServlet(
		label = "Zip Code Input Servlet",
		resourceTypes = ZipCodeInputServlet.ZIP_CODE_INPUT_RESOURCE_TYPE,
		selectors = ZipCodeInputServlet.ZIP_CODE_INPUT_SERVICE_SELECTOR,
		extensions = "json",
		methods = "GET")
public class ZipCodeInputServlet extends SlingSafeMethodsServlet {
    private static final long serialVersionUID = 920703125313713409L;
    public static final String ZIP_CODE_INPUT_RESOURCE_TYPE = "aetna/components/global/content/smartHomepage/zipCodeInput";
    public static final String ZIP_CODE_INPUT_SERVICE_SELECTOR = "zipCodeService";
    @Reference
    private ResourceResolverFactory resourceResolverFactory;

    @Reference
    ZipCodeInputService zipCodeInputService;

    /**
     * doGet.
     *
     * @param request  SlingHttpServletRequest
     * @param response SlingHttpServletResponse
     * @throws IOException
     */
    @Override
    protected void doGet(final SlingHttpServletRequest request, final SlingHttpServletResponse response) throws IOException {
        final String SERVLET_CONTENT_TYPE = "application/json";
        final String SERVLET_ENCODING = "utf-8";
        final PrintWriter pw = response.getWriter();
        // Only the second selector is checked, so the zip code must appear there; without it the
        // zip code is empty, and so invalid.
        final String[] selectors = request.getRequestPathInfo().getSelectors();
        // For a path such as ".../zipCodeInput.zipCodeService.12345.json" the selectors are
        // ["zipCodeService", "12345"], so zipCode is "12345".
        final String zipCode = selectors.length > 1 ? selectors[1] : "";
        ZipCodeMarket zipCodeMarket = null;
        // A valid zip code gets a JSON body. Content type and encoding are set only in that
        // branch, because an invalid one gets a 400 with nothing written.
        if(checkZipCodeValidation(zipCode)) {
            zipCodeMarket = zipCodeInputService.getMarketByZipCode(zipCode, request);
            response.setContentType(SERVLET_CONTENT_TYPE);
            response.setCharacterEncoding(SERVLET_ENCODING);
            // Body shape: [{"market": segment name, "zipCode": market zip, "counties": [...]},
            // ...]. A null market gives "[]".
            pw.write(zipCodeMarketToJson(zipCodeMarket).toString());
            pw.flush();
            pw.close();
        } else {
            // The status is only set here; no body and no content type are sent with the 400.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * checkZipCodeValidation
     * @param zipCode String
     * @return isValidZipCode boolean
     */
    private boolean checkZipCodeValidation(final String zipCode) {
        final String ZIP_CODE_REGEX = "[0-9]{5}";
        // Pattern.matches must match the whole string. "12345" passes, while "1234", "123456",
        // "1234a" and the empty string all fail.
        return Pattern.matches(ZIP_CODE_REGEX, zipCode);
    }

    /**
     * zipCodeMarketToJson.
     *
     * @param zipCodeMarket ZipCodeMarket
     * @return JSONArray
     */
    private JSONArray zipCodeMarketToJson(final ZipCodeMarket zipCodeMarket) {
        final String PROP_MARKET = "market";
        final String PROP_ZIP_CODE = "zipCode";
        final String PROP_COUNTIES = "counties";
        // Each segment with a non-blank name becomes one object, and every object repeats the
        // market's zip code. Segments whose name is null, empty or whitespace are left out
        // entirely.
        JSONArray jsonArray = new JSONArray();
        try {
            if (zipCodeMarket != null) {
                List<MarketSegment> marketSegments = zipCodeMarket.getMarketSegments();
                for (MarketSegment marketSegment : marketSegments) {
                    if(StringUtils.isNotBlank(marketSegment.getSegmentName())) {
                        JSONObject json = new JSONObject();
                        json.put(PROP_MARKET, marketSegment.getSegmentName());
                        json.put(PROP_ZIP_CODE, zipCodeMarket.getZipCode());
                        List<String> counties = marketSegment.getCounties();
                        // The "counties" key is present only when the list is non-null and
                        // non-empty. Clients must treat a missing key as no counties.
                        if(counties != null && counties.size() > 0) {
                            JSONArray countiesArray = new JSONArray();
                            for (String county : counties) {
                                countiesArray.put(county);
                            }
                            json.put(PROP_COUNTIES, countiesArray);
                        }
                        jsonArray.put(json);
                    }
                }
            }
            return jsonArray;
        } catch (JSONException e) {
            // On a JSONException the method gives null, not the objects built so far.
            return null;
        }
    }

    /**
     * Bind to dynamic ResourceResolverFactory.
     */
    protected void bindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        this.resourceResolverFactory = resourceResolverFactory;
    }

    protected void unbindResourceResolverFactory(ResourceResolverFactory resourceResolverFactory) {
        // The field is cleared only when the departing instance is the one held. An unbind for an
        // older instance, arriving after a newer one was bound, leaves the newer one in place.
        if (this.resourceResolverFactory == resourceResolverFactory) {
            this.resourceResolverFactory = null;
        }
    }
    /**
     * Bind to dynamic ZipCodeInputService.
     */
    protected void bindZipCodeInputService(ZipCodeInputService zipCodeInputService) {
        this.zipCodeInputService = zipCodeInputService;
    }

    protected void unbindZipCodeInputService(ZipCodeInputService zipCodeInputService) {
        // Same identity check as for the resolver factory, so a replaced service reference isn't
        // cleared by the old one's unbind.
        if (this.zipCodeInputService == zipCodeInputService) {
            this.zipCodeInputService = null;
        }
    }
}
