/*
 * Runs Google Analytics REST requests and turns their JSON responses into output records.
 * executeRequest checks the OAuth token and builds an authorized HttpRequest. It then sets up the
 * response handler for either the GA4 schema or the legacy reporting API, and sends the request.
 * Response bytes arrive through onChunk and are parsed into records, which processResult routes by
 * the service input to reporting, metadata or collection formatters. Header records fill column
 * lists that row formatters index by position, so headers must be parsed before rows. GA4 rows are
 * buffered and emitted only in finishRequest, and errors caught while streaming are kept in
 * pendingError and thrown at the end.
 */
package JalmeRen;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class GoogleAnalyticsConnector implements StreamListener,
        DataListener {

    public static String managementUrl = "https://www.googleapis.com/" + "analytics/v3/management/";
    public static String adminUrl = "https://analyticsadmin.googleapis.com/v1alpha/";
    public static String dataUrl = "https://analyticsdata.googleapis.com/v1beta/";
    public static String gaNamespaceDecl = "<ns prefix='ga' " + "name='http://www.provider.example/ns?AnalyticsOps/v1/' />";
    /**
     * Schema names compared case-insensitively with the schema input to choose GA4 or Universal
     * Analytics handling.
     */
    public static String universalSchema="UniversalAnalytics";
    public static String ga4Schema = "GoogleAnalytics4";

    /**
     * Names from the selectdimensioncolumns and selectmetriccolumns inputs. They are appended on
     * each configure call and never cleared here. A name in these lists is left out of the joined
     * dimensions and metrics strings but still gets its own output column.
     */
    private Vector<String> selectedDimensions = new Vector<String>();
    private Vector<String> selectedMetrics = new Vector<String>();
    /**
     * Universal-schema column names in header order, lowercased and without the ga: prefix.
     * columnTypes holds the matching type at the same index, and row values are matched to both by
     * position.
     */
    private Vector<String> columnNames = new Vector<String>();
	/**
	 * GA4 header names in response order; emitRowValues pairs the i-th row value with the i-th
	 * name here.
	 */
	private Vector<String> dimensionNames = new Vector<String>();
	private Vector<String> metricNames = new Vector<String>();
    private Vector<String> columnTypes = new Vector<String>();
    private Vector<String> extraDimensions = new Vector<String>();
    private Vector<String> extraMetrics = new Vector<String>();
    /**
     * Maps each registered header name to its column type.
     */
    private Hashtable<String, String> headerMap = new Hashtable<String, String>();
	/**
	 * Buffered GA4 report rows. The field stays null unless the GA4 reporting setup ran, and
	 * emitRows checks for that before emitting.
	 */
	private ArrayList<ResultRecord> rows = null;
	/**
	 * Taken from the ApiVersion input; v3 and v4 pick different parse paths for legacy reporting.
	 */
	private String apiVersion="";
	private StateStore stateStore = null;
	/**
	 * Builder read from the statestore object. When it is ready, PropertiesList records only feed
	 * it filters and paging text and produce no output.
	 */
	private GaRequestBuilder attrBuilder;
    protected ResponseHandler responseHandler;
    /**
     * When true, a 404 status is rethrown as AccessDeniedException instead of being parsed as an
     * error body.
     */
    protected boolean handle404 = false;
    /**
     * Set from the ignorePermissionsException input. When true, a 403 response ends the request
     * quietly after finishing the handler.
     */
    protected boolean ignorePermissions = false;

    /**
     * Error recorded while streaming, or for an error with no body. finishRequest throws it only
     * after the handler has finished and rows were emitted.
     */
    private ApiException pendingError;
    /**
     * Set once a status of 400 or more is seen. From then on onChunk only buffers the body,
     * leaving it for the error path in executeRequest.
     */
    private boolean httpErrorSeen = false;

    /**
     * Accumulates every response chunk. The whole accumulated text is handed to the handler on
     * each chunk and read again when building error messages.
     */
    private JsonParser parser = new JsonParser();
    private String schemaName;

    /**
     * Executes the request without a request body.
     *
     * @param ctx   The request environment context
     * @param method The request method
     * @param query The name of the collection node in the response
     * @throws ApiException Thrown in case something went wrong in the connector
     */
    public void runQuery(RequestContext ctx, String method, String query) throws ApiException {
        
        // An empty body makes executeRequest call send rather than post, even for the reporting
        // service.
        executeRequest(ctx, method, "",query);
    }

    /**
     * This method receives the context, sets up the request,
     * method and headers and the response handler.
     *
     * @param ctx    The request environment context
     * @param method The request method
     * @param body   The body of the request
     * @param query  The name of the collection node in the response
     * @throws ApiException Thrown in case something went wrong in the connector
     */
    public void executeRequest(RequestContext ctx, String method, String body,String query) throws ApiException {

        // Access the key user-set input parameters
        String token = ctx.getInput("oauthaccesstoken");
        // A missing input falls back to false.
        ignorePermissions = StringUtils.toBoolean(ctx.getInput("ignorePermissionsException"), false);
		apiVersion=ctx.getInput("ApiVersion");
		// Set before the response is read, since registerColumn reads it while records are parsed.
		schemaName=ctx.getInput("schema");
		// When no state store is supplied, attrBuilder keeps its earlier value, which starts as
		// null.
		stateStore=(StateStore)ctx.getObject("statestore");
		if(stateStore != null)
		   attrBuilder=(GaRequestBuilder)stateStore.get("attrBuilder");
        // Check for a valid httpToken
        if (StringUtils.isEmpty(token)) {
            // Fails before any request is built; a present token is sent as a Bearer authorization
            // header.
            throw ErrorFactory.create("AnalyticsCoreException", "You must provide the OAuth access token. Refer to the " +
                    "help documentation to obtain the access token.");
        } else {
            // Otherwise, set the authorization header
            token = "Bearer " + token;
        }

        // Build the request from the input parameters, the method and the authorization token
        HttpRequest req = new HttpRequest(ctx.getInputs(), FilterConverter.getRequestOptions(ctx));
        req.setContentType("application/json; charset=utf-8");
        req.setMethod(method);
        req.setHeader("Authorization", token);

        // Create the request executor
        RequestExecutor exec = new RequestExecutor(req);
        // Registering this object lets onHttpStatus, onHeader and onChunk see the response as it
        // arrives.
        exec.addListener(this);

        // Configure the response handler which will parse and format the result
        if (StringUtils.equalsIgnoreCase(ctx.getInput("schema"),ga4Schema))
            configureReporting(ctx,query);
        else
            configureLegacyReporting(ctx);
      
        try {
            // POST is used only for the reporting service with a non-empty body. Every other case,
            // including reporting with an empty body, goes through send.
            if (StringUtils.equalsIgnoreCase(ctx.getInput("service"), "reporting") && !StringUtils.isEmpty(body)) {
                exec.setBody(body);
                exec.post();
            } else {
                exec.send();
            }
        } catch (ApiException apiex) {

            // The body collected by onChunk. Once an error status was seen it was buffered but not
            // parsed, so the branches below inspect it here.
            String responseText = parser.getText();
            // Format the error response
            Hashtable<String, String> errorPaths = new Hashtable<String, String>();
            errorPaths.put("/json/error/code", "errorcode");
            errorPaths.put("/json/error/message", "errormessage");
            errorPaths.put("/json/error/status", "errorstatus");
            errorPaths.put("/json/error/errors/reason", "errorreason");

            // Check whether the exception is thrown due to a server error
            if (apiex instanceof ServerResponseException) {

                String statusString = StringUtils.getErrorText(apiex);
                // An HTML body means the server answered with a page rather than JSON, so a
                // generic message replaces the raw text.
                if (StringUtils.contains(statusString, "<html", false) || StringUtils.contains(statusString, "<p>", false)) {
                    // Throwing exception, html received from server instead of JSON
                    throw new ServerResponseException(apiex.getCode(), "Operation failed. Invalid response returned from server.");
                }

				// This denial message is surfaced as a 403 ApiException; other server errors are
				// rethrown unchanged.
				if(responseText.contains("This property is denied access to the API. Contact Google Analytics API Support for more information.")){
					throw new ApiException("403", "This property is denied access to the API. Contact Google Analytics API Support for more information.");
				}
                // otherwise rethrow the original exception
                else
                    throw apiex;
            } else if (StringUtils.contains(apiex.getStatusText(), "401 Unauthorized.", true) && StringUtils.contains(responseText, "Request had invalid authentication credentials. Expected OAuth 2 access token", true)) {
                throw new AuthException("401", apiex);
			} else if(apiex.getStatusText().contains("404 Not Found") && handle404)
				throw new AccessDeniedException("404 Not Found");
			else if(apiex.getStatusText().contains("403 Forbidden") && ignorePermissions) { 
                finishRequest(ctx);
				return;
			} else {
                // Parse the error response
                responseHandler.parseError(responseText, errorPaths, "/json", true);

				// With no body there is nothing to parse, so the caught exception is kept and
				// thrown by finishRequest.
				if (StringUtils.isEmpty(responseText)) {
                    pendingError = apiex;
                }
            }
        } finally {
            // Runs on every path, including the early return and rethrown exceptions.
            exec.close();
        }

        // Reached after a successful send or after an error body was parsed.
        finishRequest(ctx);
    }
  
    /**
     * Sets up the handler for the GA4 schema. Base paths decide which JSON nodes become records,
     * and driverCols maps paging tokens to output columns.
     */
    public void configureReporting(RequestContext ctx,String query) throws ApiException {
        responseHandler = new ResponseHandler(ctx);
        responseHandler.addListener(this);

        ArrayList<String> basePaths = new ArrayList<String>();
        Hashtable<String, String> driverCols = new Hashtable<String, String>();
        String service = ctx.getInput("service");
        String selectedDimensions=ctx.getInput("selectdimensioncolumns");
        String selectedMetrics=ctx.getInput("selectmetriccolumns");

        // Check if service name is null
        if (service == null)
            throw ErrorFactory.create("AnalyticsCoreException", "Service is null. Ensure the Service input is set in the schema file.");

        // Error objects are a base path for every service, so API errors arrive as records that
        // processResult turns into exceptions.
        basePaths.add("/json/error/");

        // Set up the base path for the response records
        if (service.toLowerCase().equals("reporting")) {
	
			// Comma-separated names are appended, so repeated calls on one instance accumulate
			// them.
			if(!StringUtils.isEmpty(selectedDimensions)){
				for (String colString : StringUtils.splitList(selectedDimensions, true, ","))
					this.selectedDimensions.add(colString);
			}
			if (!StringUtils.isEmpty(selectedMetrics)) {
				for (String colString : StringUtils.splitList(selectedMetrics, true, ","))
					this.selectedMetrics.add(colString);
			}
				// Add the base path for the dimensions and metrics
				basePaths.add("/json/rowCount");
				basePaths.add("/json/dimensionHeaders/");
				basePaths.add("/json/dimensionHeaders/name");
				basePaths.add("/json/metricHeaders/");
				basePaths.add("/json/rows");
				// A fresh list on each setup; handlePaging counts it and emitRows writes it out.
				rows = new ArrayList<ResultRecord>();
        }
        else if (service.toLowerCase().equals("metadata")) {
            // Metadata responses yield one record per dimension or metric entry, and parseMetadata
            // formats each one.
            basePaths.add("/json/dimensions/");
            basePaths.add("/json/metrics/");
        }
		else {
			// Other services read records under the collection node named by query; for example, a
			// query of accountSummaries gives /json/accountSummaries/.
			basePaths.add("/json/"+query+"/");
			// Assign the next page token to an output field
			driverCols.put("/json/nextPageToken", "nextPageToken");
		}

        // Repeat-element tracking is on. parseRecord and parseV4Record branch on the
        // json:repeatelementname column of each record.
        responseHandler.setCaseSensitive(false);
        responseHandler.setTrackRepeatElement(true);
        responseHandler.setStrict(false);
        // Call the setup function
        responseHandler.setup(driverCols, basePaths, true);
    }
    /**
     * This function sets up the response handler using the parse path and nextLink column name.
     *
     * @param ctx The request environment context
     * @throws ApiException Thrown in case something went wrong in the connector
     */
    public void configureLegacyReporting(RequestContext ctx) throws ApiException {
        responseHandler = new ResponseHandler(ctx);
        responseHandler.addListener(this);

        ArrayList<String> basePaths = new ArrayList<String>();
        Hashtable<String, String> driverCols = new Hashtable<String, String>();
        String service = ctx.getInput("service");
		String selectedDimensions=ctx.getInput("selectdimensioncolumns");
		String selectedMetrics=ctx.getInput("selectmetriccolumns");

        // Check if service name is null
        if (service == null)
            throw ErrorFactory.create("AnalyticsCoreException", "Service is null. Ensure the Service input is set in the schema file.");

        // Legacy error responses are read from the nested errors array.
        basePaths.add("/json/error/errors/");

        // Set up the base path for the response records
        if (service.toLowerCase().equals("reporting")) {
	
			if(!StringUtils.isEmpty(selectedDimensions)){
				for (String colString : StringUtils.splitList(selectedDimensions, true, ","))
					this.selectedDimensions.add(colString);
			}
			if (!StringUtils.isEmpty(selectedMetrics)) {
				for (String colString : StringUtils.splitList(selectedMetrics, true, ","))
					this.selectedMetrics.add(colString);
			}
			// Check the apiVersion to know whether it is the latest version
			if (!StringUtils.equalsIgnoreCase(apiVersion, "v4")){
				// Add the base path for the dimensions and metrics
				basePaths.add("/json/columnHeaders/");
				basePaths.add("/json/rows/");
				driverCols.put("/json/nextLink", "nextlink");
			}
			else{
				// The v4 layout uses per-report header entries and data rows. Session activities
				// are included for user-activity operations.
				basePaths.add("/json/reports/columnHeader/dimensions");
				basePaths.add("/json/reports/columnHeader/metricHeader/metricHeaderEntries");
				basePaths.add("/json/reports/data/rows");
				basePaths.add("/json/sessions/activities");
				// Assign the nextlink name to an output field
				driverCols.put("/json/reports/nextPageToken", "nextlink");

				// Map the sampling columns of the report
				Hashtable<String, String> samplesColumns = new Hashtable<String, String>();
				// These extra columns are later joined by joinValues into the samplesReadCounts
				// and samplingSpaceSizes outputs.
				samplesColumns.put("/json/reports/data/samplesReadCounts", "samplesReadCounts");
				samplesColumns.put("/json/reports/data/samplingSpaceSizes", "samplingSpaceSizes");
				responseHandler.setExtraColumns(samplesColumns);
			}
        }
        else {
            // Non-reporting legacy services list their records under items.
            basePaths.add("/json/items/");
            // Assign the nextlink name to an output field
            driverCols.put("/json/nextLink", "nextlink");
        }

        responseHandler.setCaseSensitive(false);
        responseHandler.setTrackRepeatElement(true);
        responseHandler.setStrict(false);
        // Call the setup function
        responseHandler.setup(driverCols, basePaths, true);
    }

    /**
     * This method finishes parsing the response, emits the collected GA4 rows
     * and throws any error that was stored while reading the response.
     *
     * @param ctx The request environment context
     * @throws ApiException Thrown in case something went wrong in the connector
     */
    private void finishRequest(RequestContext ctx) throws ApiException {

        // Finish parsing the response
        responseHandler.finish();

		// Runs after finish so every header has been registered before rows are matched to names.
		// The stored error is thrown last, after any parsed rows were pushed.
		if(StringUtils.equalsIgnoreCase(schemaName,ga4Schema))
			emitRows(ctx);
        if (pendingError != null)
            throw pendingError;
    }

    /**
     * This method retrieves the non-empty values from the given field name.
     *
     * @param rec        The metadata records from the response
     * @param origColumn The name of the next level column
     * @param sb         The string buffer
     * @param asParent   Specifies whether the column should be added to the parent column
     * @throws ApiException Thrown in case something went wrong in the connector
     */
    private void appendValues(ResultRecord rec, String origColumn, StringBuilder sb, boolean asParent) throws ApiException {
        // Recurses through nested columns named with underscores until it reaches leaf columns.
        // For example, address with children address_city and address_zip becomes "city:Paris,
        // zip:75001" when asParent is false. It becomes "Paris, 75001" when asParent is true.
        // Empty values are skipped.
        String[] childColumns = rec.getNames(origColumn + "_*");
        String[] elements = StringUtils.split(origColumn, "_");
        if (childColumns.length > 0) {
            for (int i = 0; i < childColumns.length; i++) {
                appendValues(rec, childColumns[i], sb, asParent);
            }
        } else {
            // Retrieve values from the column
            int arrLen = rec.getCount(origColumn);
            for (int i = 0; i < arrLen; i++) {
                if (!StringUtils.isEmpty(rec.getValueAt(origColumn, i))) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    // Check if the value should be appended to the parent column
                    if (!asParent) {
                        sb.append(elements[elements.length - 1]).append(":");
                    }
                    sb.append(rec.getValueAt(origColumn, i));
                }
            }
        }
    }
  
    /**
     * This method processes one result record at a time and formats it based on the service.
     *
     * @param ctx The request environment context
     * @throws ApiException Thrown in case something went wrong in the connector
     */
    @Override
    public void processResult(RequestContext ctx) throws ApiException {

        // The record just produced by the response handler; error records are checked first.
        ResultRecord rec = ctx.getCurrentRecord();

        // Check if the record is an error
        if (!StringUtils.isEmpty(rec.getValue("errormessage"))) {

            if (rec.getValue("errorcode").equals("403")) {
                // Check the 'errorReason' for a daily quota exceeded reason
                String errReason = rec.getValue("errorReason");
                if (!StringUtils.isEmpty(errReason)) {
                    if (errReason.equals("dailyLimitExceeded"))
                        throw new ApiException("AnalyticsCoreException", "You have used up your daily quota. Request an increase of the " +
                                "maximum quota amount from Google Analytics API.");
                    else if (errReason.equals("userRateLimitExceeded") || (!StringUtils.isEmpty(rec.getValue("reason")) && (rec.getValue("reason").equals("rateLimitExceeded") || (rec.getValue("reason").equals("quotaExceeded"))))) {
                        throw new ServerResponseException("429", rec.getValue("errormessage"));
                    }
                }
                // A missing-permission message is mapped to the same not-found error that
                // handle404 produces.
                if (StringUtils.equalsIgnoreCase(rec.getValue("errormessage"), "The caller does not have permission")) {
					throw new AccessDeniedException("404 Not Found");
				}
                throw new ApiException("AnalyticsCoreException", rec.getValue("errormessage"));
            }
            // The property-denied message becomes AccessDeniedException only when the
            // handlePrpDeniedEx input is true; otherwise it falls through to a generic error.
            if (StringUtils.toBoolean(ctx.getInput("handlePrpDeniedEx"), false) && StringUtils.equalsIgnoreCase(rec.getValue("errormessage"), "This property is denied access to the API. Contact Google Analytics API Support for more information.")) {
                throw new AccessDeniedException(rec.getValue("errormessage"));
            }
            throw new ApiException("AnalyticsCoreException", rec.getValue("errormessage"));
        }

        String service = ctx.getInput("service");
        ResultRecord resRec = ctx.getResultRecord();
        // Copy the current record into the result record and clear it
        StringUtils.copyRecord(rec, resRec, false);

        // Clearing the current record lets the next one start empty, so the formatting below reads
        // the copy in resRec.
        rec.remove("*");

		// Reporting records go to dispatchRecord unless the operation names UserActivity. Those
		// records, like all non-metadata ones, fall through to the collection formatter.
		if(service.toLowerCase().equals("reporting") && !StringUtils.contains(ctx.getInput("operation"),"UserActivity",false))
			dispatchRecord(ctx,resRec);
		else if(service.toLowerCase().equals("metadata")){
			parseMetadata(ctx, resRec);
		}
		else{

			// The checks run in order, and each match overwrites nodeName, so the last matching
			// name wins. An empty nodeName makes nested values join without child-name labels.
			String nodeName="";
			if(StringUtils.contains(rec.getValue("operation"),"PropertiesList",false)){
				// When the builder is ready, property records only update it and no output record
				// is pushed.
				if(attrBuilder.ready){
					fillAttributes(attrBuilder,resRec);
					return;
				}
				else{
					nodeName="properties";
				}
			}
			if(StringUtils.contains(rec.getValue("operation"),"userLinks",false)){
				nodeName="userLinks";
			}
			if(StringUtils.contains(rec.getValue("operation"),"googleAdsLinks",false)){
				nodeName="googleAdsLinks";
			}
			if(StringUtils.contains(rec.getValue("operation"),"firebaseLinks",false)){
				nodeName="firebaseLinks";
			}
			if(StringUtils.contains(rec.getValue("operation"),"dataStreams",false)){
				nodeName="dataStreams";
			}
			if(StringUtils.contains(rec.getValue("operation"),"AccountSummaries",false)){
				nodeName="AccountSummaries";
			}
			emitCollectionRecord(ctx,resRec,nodeName);
		}
	}

	/**
	 * GA4 schema records go to parseRecord. Otherwise a v3 apiVersion uses collectV3Columns, and
	 * any other version uses the v4 parser.
	 */
	private void dispatchRecord(RequestContext ctx, ResultRecord resRec) throws ApiException {
		//dispatch on schema
		if(StringUtils.equalsIgnoreCase(ctx.getInput("schema"),ga4Schema))
			parseRecord(ctx, resRec);
		else if(StringUtils.equalsIgnoreCase(apiVersion, "v3"))
			collectV3Columns(ctx,resRec);
        else
			// Reporting API v4
			parseV4Record(ctx, resRec);
	}

    /**
     * This method parses the record and retrieves the elements of the row table.
     *
     * @param ctx    The request environment context
     * @param resRec the result record
     * @throws ApiException Thrown in case something went wrong in the connector
     */
    public void parseRecord(RequestContext ctx, ResultRecord resRec) throws ApiException {

        // Header records register columns and row records are buffered. The rowCount record
        // triggers paging, which counts rows.size() at that moment, so only rows already buffered
        // are included.
        String type = resRec.getValue("json:repeatelementname");
		if(StringUtils.equalsIgnoreCase(type,"dimensionheaders")){
			registerColumn(resRec.getValue("name"),"dimension");
		}
		else if(StringUtils.equalsIgnoreCase(type,"metricHeaders")){
			registerColumn(resRec.getValue("name"),"metric");
		}
		else if(StringUtils.equalsIgnoreCase(type,"rows")){
			this.rows.add(resRec);
		}
		else if(StringUtils.equalsIgnoreCase(type,"rowCount")){
			// The count value is stored under the record's underscore column.
			String rowCount=resRec.getValue("_");
			handlePaging(ctx,rowCount);
		}
    }

	private void emitRows(RequestContext ctx) throws ApiException {
		// The list is null when the GA4 reporting setup did not run, for example for metadata.
		if(rows == null) return;
		for(int i=0;i<rows.size();i++)
			emitRowValues(ctx,rows.get(i));
	}

	private void handlePaging(RequestContext ctx, String rowCount) throws ApiException {
		ConnectionHolder connHolder = (ConnectionHolder) ctx.getObject("connection");
		QueryHolder queryHolder = (QueryHolder) ctx.getObject("query");
		// Set the paging data
		//check maximum size
		int maxRows = queryHolder.getQuery().getMaxRows();
		int offset = StringUtils.toInt(ctx.getInput("offset"));
		//check current offset
		String tokenName = "rows@next";
		// The previous page token has the form offset|pageSize; the part before the bar is the
		// offset already returned.
		String currentPage = ctx.getInput(tokenName);

		if (!StringUtils.isEmpty(currentPage)) {
			currentPage = StringUtils.split(currentPage, "|")[0];
		}
		// The first page has no token, so the offset starts at 0.
		int currentOffset = StringUtils.toIntOrDefault(currentPage, 0);
		currentOffset = currentOffset + rows.size();
		int totalRowCount = StringUtils.toInt(rowCount);

		// stop once the current offset reaches the maximum
		if (maxRows > 0 && currentOffset >= maxRows) {
			return;
		}

		// With 2500 total rows and pages of 1000, the tokens go 1000|1000 and then 2000|1000. The
		// third page reaches 2500, which is not greater than the total, so no next page is set.
		if (totalRowCount > currentOffset) {
			PageProvider pageProvider = (PageProvider) ctx.getObject("PAGEPROVIDER");
			pageProvider.setNextPage(currentOffset + "|" + rows.size());
		}

	}

	private void collectV3Columns(RequestContext ctx, ResultRecord resRec) throws ApiException {
			//collect dimension and metric names and types
			if(resRec.getValue("columnType")!=null){
				String columnName=resRec.getValue("name");
				columnName=columnName.toLowerCase();
				if(columnName.startsWith("ga:"))
					columnNames.add(columnName.substring(3, columnName.length()));
				else
					columnNames.add(columnName);
				columnTypes.add(resRec.getValue("columnType").toLowerCase());
			}
			else{
				Hashtable<String, String> collectedValues
						= new Hashtable<String, String>();
				// Value i pairs with columnNames and columnTypes at index i, which requires every
				// header record to be parsed first.
				for(int i=0;i<resRec.getCount("_");i++){

					String colName=columnNames.get(i);
					String colType=columnTypes.get(i);
					String val=resRec.getValueAt("_",i);
					// A yyyyMMdd value becomes yyyy-MM-dd; anything shorter than eight characters
					// is rejected.
					if(colName.toLowerCase().equals("date")){
						if (val.length() < 8)
							throw ErrorFactory.create("AnalyticsCoreException", "The date value [{0}] could not be parsed.", val);

						String year = val.substring(0, 4);
						String month = val.substring(4, 6);
						String date = val.substring(6, 8);
						val = year + "-" + month + "-" + date;
					}
					
					// Unselected dimensions are joined into one dimensions string, and a value
					// containing a comma is wrapped in double quotes. Selected columns keep their
					// own key instead.
					if(colType.equals("dimension") && !selectedDimensions.contains(colName)){
						if(val.contains(","))
							val="\""+val+"\"";
						String value = collectedValues.get("dimensions");
						if (value == null)
							value = val;
						else {
								value = value + "," + val;
						}
						collectedValues.put("dimensions", value);						
					}
					else if (colType.equals("metric") && !selectedMetrics.contains(colName)){
						if(val.contains(","))
							val="\""+val+"\"";
						String value = collectedValues.get("metrics");
						if (value == null)
							value = val;
						else {
								value = value + "," + val;
						}
						collectedValues.put("metrics", value);
					}
					else{
						collectedValues.put(colName, val);
					}

				}
				// Unselected dimension and metric names have no key of their own, so their outputs
				// are set to null; their values appear only in the joined strings.
				for(int i=0;i<columnNames.size();i++){
					ctx.setOutput(columnNames.get(i), collectedValues.get(columnNames.get(i)));
				}
				if(collectedValues.containsKey("dimensions"))
					ctx.setOutput("dimensions", collectedValues.get("dimensions"));
				if(collectedValues.containsKey("metrics"))
					ctx.setOutput("metrics", collectedValues.get("metrics"));

				ctx.setOutput("startdate", ctx.getInput("startdate"));
				ctx.setOutput("enddate", ctx.getInput("enddate"));				
				// The nextlink value comes from the driver column mapped in the legacy setup.
				ctx.setOutput("nextlink", resRec.getValue("nextlink"));
				ctx.pushRecord();
			}
	}
    /**
     * This method parses the record and retrieves the elements of the row table.
     *
     * @param ctx    The request environment context
     * @param resRec the result record
     * @throws ApiException Thrown in case something went wrong in the connector
     */
    private void parseV4Record(RequestContext ctx, ResultRecord resRec) throws ApiException {

				// A dimensions header record holds all dimension names as repeated values. Metric
				// headers come one entry per record, and anything else is treated as a data row.
				String type = resRec.getValue("json:repeatelementname");
				if(StringUtils.equalsIgnoreCase(type,"dimensions")){
					for(int i=0;i<resRec.getCount("_");i++)
						registerColumn(resRec.getValueAt("_",i),"dimension");
				}
				else if(StringUtils.equalsIgnoreCase(type,"metricHeaderEntries")){
					registerColumn(resRec.getValue("name"),"metric");
				}
				else
					emitDimensionRows(ctx, resRec);
    }
	
	/**
	 * Turns one buffered GA4 row into one output record. The metric and dimension values are
	 * paired by index with metricNames and dimensionNames.
	 */
	private void emitRowValues(RequestContext ctx, ResultRecord resRec) throws ApiException {
		StringBuilder dimSb = new StringBuilder();
		StringBuilder metSb = new StringBuilder();
		int colSize=resRec.getCount("metricvalues_value");
		for(int i=0;i<colSize;i++)
		{
			String metricName=metricNames.get(i);
			String metricValue=resRec.getValueAt("metricvalues_value",i);
			appendColumnValue(ctx,metricName,metricValue,metSb);
		}
		colSize=resRec.getCount("dimensionvalues_value");
		for(int i=0;i<colSize;i++)
		{
			String dimensionValue=resRec.getValueAt("dimensionvalues_value",i);
			appendColumnValue(ctx,dimensionNames.get(i),dimensionValue,dimSb);

			// A dimension named dateRange selects which startdate and enddate input applies; every
			// other dimension gives index 0.
			ctx.setOutput("startdate", ctx.getInputAt("startdate", dateRangeIndex(dimensionNames.get(i), dimensionValue)));
			ctx.setOutput("enddate", ctx.getInputAt("enddate", dateRangeIndex(dimensionNames.get(i), dimensionValue)));
		}
		
		if (dimSb.length() > 0)
			ctx.setOutput("dimensions", dimSb.toString());
		if (metSb.length() > 0)
			ctx.setOutput("metrics", metSb.toString());

		String value=joinValues("samplesReadCounts",resRec);
		ctx.setOutput("samplesReadCounts", value);
		value=joinValues("samplingSpaceSizes",resRec);
		ctx.setOutput("samplingSpaceSizes", value);			
		
		ctx.setOutput("cohortstartdates", ctx.getInput("cohortstartdates"));
		ctx.setOutput("cohortenddates", ctx.getInput("cohortenddates"));
		ctx.setOutput("nextlink", resRec.getValue("nextlink"));
		// One output record is pushed per buffered row.
		ctx.pushRecord();
	}
	/**
	 * Dimension values map to the first dimSize entries of columnNames, and metric values map to
	 * the entries after them. With two endDate inputs the metric values are split in half. For
	 * example, six values give metSize 3: range 0 reads indexes 0–2 and range 1 reads 3–5. One
	 * record is pushed per date range, all sharing the same dimensions, and no record is pushed
	 * when there are no endDate inputs.
	 */
	private void emitDimensionRows(RequestContext ctx, ResultRecord resRec) throws ApiException {
		StringBuilder dimSb = new StringBuilder();
		StringBuilder metSb = new StringBuilder();
		int dimSize=resRec.getCount("dimensions");
		for(int i=0;i<dimSize;i++){
				String val=resRec.getValueAt("dimensions",i);
				appendColumnValue(ctx,columnNames.get(i),val,dimSb);
		}

		int dateRanges=ctx.getInputCount("endDate");
		int metSize=resRec.getCount("metrics_values");
		if(dateRanges==2)
			metSize=metSize/2;

		for(int dateRange=0;dateRange<dateRanges;dateRange++){
			// The metrics string is rebuilt for each range, while the dimensions string built
			// above is reused.
			metSb.setLength(0);
			for(int i=0;i<metSize;i++){
				int k=i;
				if(dateRange!=0){
					k=i+metSize;
				}
				appendColumnValue(ctx,columnNames.get(i+dimSize),resRec.getValueAt("metrics_values",k),metSb);
			}
			if (dimSb.length() > 0)
				ctx.setOutput("dimensions", dimSb.toString());
			if (metSb.length() > 0)
				ctx.setOutput("metrics", metSb.toString());

			String value=joinValues("samplesReadCounts",resRec);
			ctx.setOutput("samplesReadCounts", value);
			value=joinValues("samplingSpaceSizes",resRec);
			ctx.setOutput("samplingSpaceSizes", value);			

			ctx.setOutput("startdate", ctx.getInputAt("startdate", dateRange));
			ctx.setOutput("enddate", ctx.getInputAt("enddate", dateRange));

			ctx.setOutput("cohortstartdates", ctx.getInput("cohortstartdates"));
			ctx.setOutput("cohortenddates", ctx.getInput("cohortenddates"));
			ctx.setOutput("nextlink", resRec.getValue("nextlink"));
			// Outputs the second colon-separated piece of profileid, so ga:12345 gives 12345.
			if(!StringUtils.isEmpty(ctx.getInputs().getValue("profileid"))){
				ctx.setOutput("profile", StringUtils.split(ctx.getInputs().getValue("profileid"),":")[1]);
			}
			ctx.pushRecord();
		}
	}
	
	/**
	 * Column names are cut at their first underscore, so name and name_x both count as name, and
	 * underscore-led columns are skipped. Name values are joined with commas into a filter, and
	 * nextPageToken becomes the builder's pending text.
	 */
	private void fillAttributes(GaRequestBuilder attrBuilder,ResultRecord resRec)throws ApiException{

		String[] columns = resRec.getNames("*");
		for (int j=0;j<columns.length;j++) {
			String name= "";
			String origColumn = columns[j];
			if (origColumn.startsWith("_"))
				continue;
			else if (origColumn.contains("_"))
				name = origColumn.substring(0, origColumn.indexOf("_"));
			else
				name = origColumn;

			if(StringUtils.equalsIgnoreCase(name,"name")){
				String value="";
				for (int k=0;k<resRec.getCount(name);k++) {
					if(!value.equals(""))
						value+=",";
					value+=resRec.getValueAt(name,k);
				}
				attrBuilder.addFilter(name,value,true);
			}

			if(StringUtils.equalsIgnoreCase(name,"nextPageToken"))
				attrBuilder.setPendingText(resRec.getValue(name));
		}
	}
	
	/**
	 * Every column not starting with an underscore is copied to the output. A type column marks
	 * the entry as a Metric and has its type mapped through AnalyticsSchemaWriter.
	 */
	private void parseMetadata(RequestContext ctx, ResultRecord resRec) throws ApiException {
		String value;
		String[] columns = resRec.getNames("*");
		for(String column:columns) {
			if (column.startsWith("_")) {
				continue;
			} else {
				value=resRec.getValue(column);

				if(StringUtils.equalsIgnoreCase(column,"type")){
					value=AnalyticsSchemaWriter.mapDataType(value);
					ctx.setOutput("fieldtype", "Metric");
				}

				ctx.setOutput(column,value);
			}
		}
		// Reads the copied record: the current record was cleared after it was copied.
		if(StringUtils.isEmpty(resRec.getValue("type"))){
			ctx.setOutput("type", "String");
			ctx.setOutput("fieldtype", "Dimension");
		}
		if(StringUtils.isEmpty(resRec.getValue("customdefinition")))
			ctx.setOutput("customdefinition","false");

		ctx.pushRecord();
	}

	/**
	 * Flattens one collection record into output columns named by the part before the first
	 * underscore. Link columns output their href, nested columns go through appendValues, and
	 * repeated values are joined with commas.
	 */
	private void emitCollectionRecord(RequestContext ctx, ResultRecord rec, String nodeName) throws ApiException {
		String value;
		String name;
		String[] fields = rec.getNames("*");

		for(int j=0;j<fields.length;j++) {
			String origColumn = fields[j];
			if (origColumn.startsWith("_"))
				continue;
			else if (origColumn.contains("_"))
				name = origColumn.substring(0, origColumn.indexOf("_"));
			else
				name = origColumn;

			value="";
			if (!name.toLowerCase().equals("childlink") && !name.toLowerCase().equals("parentlink")) {
				if (rec.getNames(name + "_*").length > 0) {
					StringBuilder sb = new StringBuilder();
					appendValues(rec, name, sb, StringUtils.isEmpty(nodeName));
					value = sb.toString();
				}
				else {

					// For property records, the prefix through properties/ is removed and the
					// column is output as Id, so properties/123 gives Id 123. Because of the
					// rename, the parent step below does not run for that column.
					if (StringUtils.equalsIgnoreCase(nodeName, "properties") && StringUtils.equalsIgnoreCase(name, "name")) {
						for (int k = 0; k < rec.getCount(name); k++) {
							if (!value.equals(""))
								value += ",";
							String nameValue = rec.getValueAt(name, k);
							if (nameValue.indexOf("properties/") > -1) {
								nameValue = nameValue.substring(nameValue.indexOf("properties/") + "properties/".length());
								name = "Id";
							}
							value += nameValue;
						}
					}
					else {

						for (int k = 0; k < rec.getCount(name); k++) {
							if (!value.equals(""))
								value += ",";
							value += rec.getValueAt(name, k);
						}
					}
				}
			}
			else{
				value=rec.getValue(name+"_href");
			}
			ctx.setOutput(name, value);

			// The parent is everything before the slash that precedes nodeName. For example,
			// accounts/1/userLinks/2 with nodeName userLinks gives parent accounts/1. When
			// nodeName is absent from the value, parentEnd is negative and no parent is set.
			if(!StringUtils.isEmpty(nodeName)&&(name.toLowerCase().equals("name"))){
				int parentEnd=value.indexOf(nodeName)-1;
				if(parentEnd>=0)
					ctx.setOutput("parent", value.substring(0,parentEnd));
			}
		}
		ctx.pushRecord();
	}
	
	/**
	 * Records a header as a column. The Universal schema fills the positional columnNames and
	 * columnTypes lists, lowercased and without ga:. Every other schema fills the GA4
	 * dimensionNames or metricNames lists.
	 */
	private void registerColumn(String column,String columnType){
		headerMap.put(column,columnType);
		if (StringUtils.equalsIgnoreCase(schemaName,universalSchema)) {
			if (column.startsWith("ga:"))
				columnNames.add(column.substring(3, column.length()).toLowerCase());
			else
				columnNames.add(column.toLowerCase());
			columnTypes.add(columnType);
		}
		else{
			if(StringUtils.equalsIgnoreCase(columnType,"dimension"))
				dimensionNames.add(column);
			else
				metricNames.add(column);
		}
		
		if(StringUtils.equalsIgnoreCase(columnType,"metrics") && !selectedMetrics.contains(column))
			headerMap.put(column,columnType);
		else if(!selectedDimensions.contains(column))
			headerMap.put(column,columnType);

	}
	
	/**
	 * For date columns, the values (other) and 0 become null, and a yyyyMMdd value becomes
	 * yyyy-MM-dd. Unselected columns are comma-joined into sb, while the output column is set for
	 * every name, selected or not.
	 */
	private void appendColumnValue(RequestContext ctx, String name, String value, StringBuilder sb) throws ApiException {

			if (StringUtils.equalsIgnoreCase(name, "date")) {
				if (value.equals("(other)") || value.equals("0"))
					value = null;
				else {
					if (value.length() < 8)
						throw ErrorFactory.create("AnalyticsCoreException", "The date value [{0}] could not be parsed.", value);

					String year = value.substring(0, 4);
					String month = value.substring(4, 6);
					String date = value.substring(6, 8);
					value = year + "-" + month + "-" + date;
				}
			}
		
			if(!selectedDimensions.contains(name.toLowerCase())&&!selectedMetrics.contains(name.toLowerCase())){
				if (sb.length() > 0)
					sb.append(",");
				sb.append(value);
			}

            ctx.setOutput(name, value);
	}

	/**
	 * For example, a dateRange value of 1 gives index 1, which selects the second startdate and
	 * enddate inputs.
	 */
	private int dateRangeIndex(String column, String value) throws ApiException{
			if(column.toLowerCase().equals("daterange")){
				return StringUtils.toInt(value);
			}
			return 0;
	}

	/**
	 * Joins repeated values with ", ", so counts 10, 20 and 30 give "10, 20, 30"; a column with no
	 * values gives an empty string.
	 */
	private String joinValues(String column, ResultRecord resRec) throws ApiException {
        String appendValue = "";
        for (int k = 0; k < resRec.getCount(column); k++) {
            appendValue += resRec.getValueAt(column, k);
            if (k < resRec.getCount(column) - 1)
                appendValue += ", ";
        }
        return appendValue;
	}

    /**
     * Left empty, so batches delivered here are ignored.
     */
    @Override
    public void onRecords(ArrayList<ResultRecord> records) {

    }

    @Override
    public void onMessage(int code, String message) {

    }

    @Override
    public void onStatus(String statusLine, int code, String reason) {

    }

    @Override
    public void onWarning(int code, String message) {

    }

    @Override
    public void onCode(int code) {

    }

    @Override
    public void onNotice(int code, String message) {

    }

    /**
     * Forwards the Content-Type so the handler knows the body's format.
     */
    @Override
    public void onHeader(String name, String value) {
        if (name.toLowerCase().equals("content-type")) {
            responseHandler.setContentType(value);
        }
    }

    @Override
    public void onEvent(int id, String name, String value) {

    }

    @Override
    public void onFlags(String name, boolean[] flags) {

    }

    @Override
    public void onDocument(String name, String type, String encoding, String location, String text, boolean last) {

    }

    @Override
    public void onBinary(byte[] data, String name, String type, String encoding, boolean[] flags) {

    }

    @Override
    public void onText(String text) {

    }

    @Override
    public void onCount(int count) {

    }

    @Override
    public void onHttpStatus(String statusLine, int statusCode, String reason) {
        // Any status of 400 or more stops onChunk from parsing further body text.
        if (statusCode >= 400)
            httpErrorSeen = true;
    }

    @Override
    public void onChunk(int chunkType, long offset, int length, byte[] chunkBody) {
        // Only chunks of type 1 are used. Each is appended, and while no error status has been
        // seen the whole accumulated text is passed to the handler. A parse failure is stored in
        // pendingError rather than thrown from the callback.
        if (chunkType == 1) try {
            parser.append(chunkBody);
            if (!httpErrorSeen) {
                responseHandler.parse(parser.getText());
            }
        } catch (ApiException apiEx) {
            pendingError = apiEx;
        }
    }
}
