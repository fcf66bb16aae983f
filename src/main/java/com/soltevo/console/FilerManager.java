package com.soltevo.console;

import com.soltevo.util.AppApi;
import com.soltevo.util.Pairs;

/**
 * One filer: its name and the URL of its AppApi.
 */
public class FilerManager {

    private String filerName_;
    private String apiUrl_;

    public FilerManager(String filerName, String apiUrl) {
	filerName_ = filerName;
	apiUrl_ = apiUrl;
    }

    public String getFilerName() {
	return filerName_;
    }

    /**
     * Posts the request to the AppApi; returns the response's status. When timed, the call is
     * bounded by AppApi.TIMEOUT.
     */
    public int api(Pairs request, Pairs response, boolean timed) {
	AppApi.invoke(apiUrl_, request, response, timed);
	return Integer.parseInt(response.get("status"));
    }
}
