/*
 * Runs a SQL SELECT against Google Analytics by turning it into one or more operation calls. open
 * validates the statement and has GaRequestBuilder translate it. It derives page size, row limit,
 * default metrics and dimensions, ids and date ranges, writes them into resultRecord, and
 * dispatches the right operation handler through requestContext.execute with this object as
 * listener. processResult then receives each returned record: it counts rows, keeps the paging
 * token, copies values into the SQL column names, replays the builder's mirror filters into the
 * request context and commits. rowsFetched and maxRows stop all fetching once a positive LIMIT is
 * met. nextPageToken drives the per-profile and per-parent paging loops.
 */
package JalmeRen;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts both as the operation opened by the caller and as the listener handed to
 * requestContext.execute, so every record from a nested operation comes back through
 * processResult.
 */
public class GoogleAnalyticsQuery extends BaseQuery implements OperationHandler, RecordListener {
  private QueryHolder statement; 
  private ConnectionHolder connection;

  private ColumnSet columnMetadata;
  private GaRequestBuilder reportQuery;
  private Hashtable sessionProperties;
  private StateStore stateStore;
  /**
   * Last paging token seen by processResult; the paging loops clear it before each call, so a loop
   * ends once a page returns no token.
   */
  private String nextPageToken;
  private String objectName;
  
  /**
   * Maps a column's internal API name to its SQL column name; filled in open and used in
   * processResult on the non-v3 path to copy values across.
   */
  private Hashtable columnAliases;
  
  /**
   * Comma-separated SQL names of dimension columns, in the order collectSelectColumns found them;
   * processResult maps v3 dimension values onto them by position.
   */
  private StringBuilder dimensionColumns;
  private StringBuilder metricColumns;
  /**
   * True when the record's ApiVersion is v3, after the real-time override in open; it picks the
   * positional mapping in processResult.
   */
  private boolean useV3Api;
  
  /**
   * The two flags choose how buildMetrics, buildDimensions and collectSelectColumns pick columns;
   * resolveDefaults sets their final values.
   */
  private boolean useDefaultMetrics;    
  private boolean useDefaultDimensions; 
  /**
   * Requested dimension names, set only by the last branch of buildDimensions; processResult
   * prefers them when their count matches the returned dimension values.
   */
  private String[] dimensionNames;
  /**
   * Rows delivered so far, including those from earlier pages restored from "rows@next"; compared
   * against maxRows to stop fetching.
   */
  private int rowsFetched;
  /**
   * Positive only when the LIMIT can cap the fetched rows (see open); 0 means no cap.
   */
  private int maxRows;
  private ReportConfig objectConfig;
      
  
  /**
   * Both default flags start true; resolveDefaults may turn them off once the SELECT is known.
   */
  public GoogleAnalyticsQuery() {
    sessionProperties = new Hashtable();
    stateStore = null;

    columnAliases = new Hashtable();
        
    dimensionColumns = new StringBuilder();
    metricColumns = new StringBuilder();
           
    useDefaultMetrics = true;
    useDefaultDimensions = true; 
    dimensionNames = new String[0];
    rowsFetched = 0;
    maxRows = 0;
  }
  
  @Override
  public String getName() {
    return "";
  }

  @Override
  public void open(RequestContext context) throws ApiException { 
    // initialize must run first, since the checks below read resultRecord and requestContext.
    initialize(context);
    
    // The UA real-time API has only the v3 form, so its answer is read as v3 whatever ApiVersion says.
    if (StringUtils.equalsIgnoreCase(resultRecord.get("schema"), GoogleAnalyticsConnector.universalSchema)
      && StringUtils.equalsIgnoreCase(resultRecord.get("operation"), "googleanalyticsRealTimeReportingList")) {
      resultRecord.set("apiversion", "v3");
    }
    // Compared case-insensitively, so "v3" set just above and a user value of "V3" both select the
    // v3 mapping.
    useV3Api = StringUtils.equalsIgnoreCase(resultRecord.get("apiversion"), "V3");
    
    statement = (QueryHolder) context.getObject("query");      
    
    // A missing query object is reported as an empty statement before any other work.
    if (statement == null) {
      throw ErrorFactory.create("500", "The SQL statement must not be empty.");
    }
    
    if (statement.getType() != StatementType.SELECT) {
      throw ErrorFactory.create("500", "The SQL statement '{0}' is not supported.", statement.getSql());
    }
            
    objectName = statement.getSelect().getName();
    
    // Global_Access_Object starts with both default flags off; resolveDefaults returns early for
    // this object, so connection properties cannot turn them back on.
    if (StringUtils.equalsIgnoreCase(objectName, "Global_Access_Object")) {
      useDefaultDimensions = false;
      useDefaultMetrics = false;
    }
          
    reportQuery = new GaRequestBuilder(statement.getSelect());
      
    
    connection = (ConnectionHolder) context.getObject("connection");
    // Per-object settings such as service, operation and the new report view flag are read from
    // this config ahead of request properties.
    objectConfig = FilterConverter.getObjectConfig(connection, objectName, true);
    
    reportQuery.setConfig(objectConfig);

    
    columnMetadata = new ColumnSet();
    columnMetadata = FilterConverter.getColumnSet(context, statement.getSource().getName());
             
    // The object's service attribute wins; the request's service property is used only when the
    // attribute is empty.
    String serviceName = StringUtils.defaultIfEmpty(objectConfig.getAttribute("service"), requestContext.getProperty("service"));
    
    String requestedPropertyId = context.getProperty("property");
    
    // A non-blank property from the request context overrides the record's propertyid; blank or
    // whitespace-only values are ignored.
    if (!StringUtils.isEmpty(StringUtils.trim(requestedPropertyId))) {
      resultRecord.set("propertyid", requestedPropertyId);
    }
    
    reportQuery.setTableType(serviceName);
    reportQuery.setSchema(resultRecord.get("schema"));
    reportQuery.setColumnSet(columnMetadata);
    reportQuery.setFilterExpression(connection.getProperty("DefaultFilter"));

    // build must follow every setter above, since the filters, date range, ids and order by read
    // later all come from what it produced.
    reportQuery.build();
    // These mirror filters are pushed into the request context after each record in processResult.
    sessionProperties = reportQuery.getMirrorFilters();     

    String operationName = StringUtils.defaultIfEmpty(objectConfig.getAttribute("operation"), requestContext.getProperty("operation"));
    
    resultRecord.set("service", serviceName);
    
    stateStore = (StateStore) context.getObject("statestore");

    // The operation is checked only after the builder has run and the state store was fetched, but
    // before any request is sent.
    if (StringUtils.isEmpty(operationName)) { 
      throw ErrorFactory.create("GetAnalyticsDataException", "No operation specified");
    }
    
    if (StringUtils.isEmpty(resultRecord.get("oauthaccesstoken"))) {
      throw ErrorFactory.create("GetAnalyticsDataException", "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.");
    }

    if (StringUtils.equalsIgnoreCase(resultRecord.get("schema"), "googleanalytics4") && StringUtils.equalsIgnoreCase(objectName, "events") || StringUtils.equalsIgnoreCase(objectName, "Acquisitions") || StringUtils.equalsIgnoreCase(objectName, "Tech") || StringUtils.equalsIgnoreCase(objectName, "Monetization") || StringUtils.equalsIgnoreCase(objectName, "ActiveUsers") || StringUtils.equalsIgnoreCase(objectName, "Demographics") || StringUtils.equalsIgnoreCase(objectName, "Engagement") || StringUtils.equalsIgnoreCase(objectName, "GamesReporting") && statement.getSource().getWhere() != null && !StringUtils.isEmpty(FilterConverter.getFilterValue(statement.getSource().getWhere(), "propertyid"))) {
      resultRecord.set("handlePrpDeniedEx", "true");
    }
       
    // Builds the alias map. The id column whose internal name is "name" is skipped, as are columns
    // with no internal name or one equal to their own name. A column "Sessions" with internal name
    // "ga:sessions", for example, adds ga:sessions → Sessions.
    for (ColumnMetadata column: columnMetadata.getColumns()) {
      if (StringUtils.equalsIgnoreCase(column.getName(), "id") && StringUtils.equalsIgnoreCase(column.getAttribute("other:internalname"), "name")) {
        continue;
      }
      if (StringUtils.isEmpty(column.getAttribute("other:internalname")) || StringUtils.equalsIgnoreCase(column.getName(), column.getAttribute("other:internalname"))) {
        continue;
      }
      columnAliases.put(column.getAttribute("other:internalname"), column.getName());
    }
         
    int pageSize = 0;
    try{
    	// A missing pagesize gives 10000; a value that is not an integer becomes a user-facing
    	// error instead of the parser's message.
    	pageSize = StringUtils.toInt(connection.getProperty("pagesize"), 10000);
    } catch(ApiException e){
        throw ErrorFactory.create("GetAnalyticsDataException", "The PageSize specified in the connection is not set to a valid integer.");
    }
    // Page size is derived in order: connection value (default 10000), capped by a positive LIMIT,
    // capped at 10000 for GA4, then replaced if still not positive. For example pagesize 50000
    // with LIMIT 200 gives 200; pagesize 0 with no LIMIT gives 1000 for Universal Analytics and
    // 10000 otherwise.
    // A LIMIT caps the pages only where the request carries the whole WHERE and ORDER BY and
    // nothing is aggregated; the driver filters, sorts and aggregates the returned rows for the rest.
    maxRows = reportQuery.getUnsupportedClauses().isEmpty() && (StringUtils.equalsIgnoreCase(serviceName, "Reporting")
      || statement.getSelect().getWhere() == null && statement.getSelect().getOrderBy().size() == 0) ? statement.getSelect().getLimit() : 0;
    if (maxRows > 0 && maxRows < pageSize) {
      pageSize = maxRows;
    }
    
    if (StringUtils.equalsIgnoreCase(resultRecord.get("schema"), GoogleAnalyticsConnector.ga4Schema) && pageSize > 10000) {
      pageSize = 10000;
    }
    
    if (pageSize <= 0) {
      pageSize = StringUtils.equalsIgnoreCase(resultRecord.get("schema"), GoogleAnalyticsConnector.universalSchema) ? 1000 : 10000;
    }
            
    // Stored as text because the record holds string values.
    resultRecord.set("maxresults", pageSize + "");
    // A positive OFFSET becomes the API start index; an offset of 0 leaves startindex unset.
    if (statement.getSelect().getOffset() > 0) {
      resultRecord.set("startindex",  statement.getSelect().getOffset() + "");
    } 

    // The builder is kept in the state store under "attrBuilder", so later code can read what this
    // query built.
    stateStore.put("attrBuilder", reportQuery);

    
    // resolveDefaults must come before collectSelectColumns, because the column lists depend on
    // the final default flags.
    resolveDefaults();
  
    dimensionColumns = new StringBuilder();
    metricColumns = new StringBuilder();
    collectSelectColumns(dimensionColumns, metricColumns);
    resultRecord.set("selectdimensioncolumns", dimensionColumns.toString());
    resultRecord.set("selectmetriccolumns", metricColumns.toString());

    // "rows@next" holds the paging token and the number of rows already fetched, separated by '|'
    if (!StringUtils.isEmpty(requestContext.getProperty("rows@next"))) {
      String[] rowsNext = StringUtils.splitBy(requestContext.getProperty("rows@next"), true, "|");
      resultRecord.set("nextLink", rowsNext[0]);
      resultRecord.set("nextPageToken", rowsNext[0]); 
      rowsFetched = StringUtils.toInt(rowsNext[1], 0);
    }

    String profile = "";
    
    // Resuming a paged query whose earlier pages already reached the LIMIT sends no further
    // request.
    if ((maxRows > 0 && rowsFetched >= maxRows)) {       
      return;
    }
    
    resultRecord.set("accountid", reportQuery.getAccountId());
    resultRecord.set("webpropertyid", reportQuery.getWebPropertyId());
    
    // Date ranges, ids, metrics, dimensions and filters are set only for the Reporting service;
    // listing services skip this whole block.
    if (serviceName != null && serviceName.toLowerCase().equals("reporting")) {
      if (StringUtils.equalsIgnoreCase(resultRecord.get("schema"), GoogleAnalyticsConnector.ga4Schema)) {
        // Property id precedence: the WHERE value from the builder, then the record's propertyid,
        // then resolvePropertyId; a WHERE value is written back so the request uses it.
        String propertyId = null;
        propertyId = reportQuery.getPropertyId();
        if (StringUtils.isEmpty(propertyId)) {
          propertyId = resultRecord.get("propertyid");
        } else {
          resultRecord.set("propertyid", propertyId);
        }
        if (StringUtils.isEmpty(propertyId)) {
          propertyId = resolvePropertyId(requestContext, resultRecord);
          resultRecord.set("propertyid", propertyId);
          resultRecord.set("service", "reporting");
        }
        if (StringUtils.isEmpty(propertyId)) {
          throw ErrorFactory.create("GetAnalyticsDataException", "To retrieve data from Google Analytics Reports, either set PropertyId connection property or specify PropertyId in WHERE clause.");
        }
      } else {      
        resultRecord.set("Profile", reportQuery.getProfile());
        resultRecord.set("Default_Profile", reportQuery.getDefaultProfile()); 
        // The profile lookup runs with the connection's page size rather than the LIMIT-capped
        // one; the next line but one restores the computed page size.
        resultRecord.set("maxresults", "" + StringUtils.toInt(connection.getProperty("pagesize"), 10000)); 
        // resolveProfileId may return several ids separated by commas; the multi-profile case is
        // handled after this block.
        profile = resolveProfileId(requestContext,resultRecord); 
        resultRecord.set("maxresults", pageSize + ""); 
        if (StringUtils.isEmpty(profile)) {
          throw ErrorFactory.create("GetAnalyticsDataException", "You must specify a profile Id to retrieve data from a Google Analytics profile.");
        } 
        // Only the first id matters here when there are several, since the prefix goes on the
        // whole string; the later branch rewrites or loops per profile.
        resultRecord.set("profileid", "ga:" + profile);
      }
      
      // User activity operations take only the ClientID from the WHERE clause, not the filters,
      // metrics or dimensions.
      if (!StringUtils.contains(operationName,"UserActivity",false)) {  
        if (StringUtils.equalsIgnoreCase(resultRecord.get("schema"), GoogleAnalyticsConnector.ga4Schema)) {           
          // For GA4 the builder's two JSON filters and its row limit are passed through unchanged.
          resultRecord.set("dimensionfilter", reportQuery.getSampledFilterJson());
          resultRecord.set("metricfilter", reportQuery.getUnsampledFilterJson());
          resultRecord.set("offset", reportQuery.getRowLimit());
        } else {
          String filter = reportQuery.getFilterString();
          // A trailing separator left by the builder is dropped, so "ga:country==US;" becomes
          // "ga:country==US"; an empty filter stays empty.
          if (filter.length() > 0 && (filter.endsWith(";") || filter.endsWith(","))) {
            filter = filter.substring(0, filter.length() - 1);
          }  
          resultRecord.set("filter",filter);
          resultRecord.set("segment",reportQuery.getSegments());
          resultRecord.set("samplinglevel", connection.getProperty("samplinglevel"));          
        }
        resultRecord.set("sort",reportQuery.getOrderBy());          
        resultRecord.set("metrics", buildMetrics(operationName));
        // The flag is true when the builder produced segments, which lets buildDimensions add the
        // segment dimension.
        resultRecord.set("dimensions", buildDimensions(!StringUtils.isEmpty(reportQuery.getSegments())));               
        resultRecord.set("cohorttypes", reportQuery.getCohortTypes());
        resultRecord.set("cohortstartdates", reportQuery.getCohortStartDates());
        resultRecord.set("cohortenddates", reportQuery.getCohortEndDates());
      } else {        
        resultRecord.set("clientId", FilterConverter.getFilterValue(statement.getSource().getWhere(),"ClientID"));        
      }
      
      // The report view date logic runs only when the WHERE used a date filter and the object sets
      // other:newreportview; other cases use the builder's one or two ranges.
      if (reportQuery.dateFilterUsed && StringUtils.toBoolean(objectConfig.getAttribute("other:newreportview"), false)) {
        applyReportViewDateRange();
      } else {
        applyDateRange();
      }
    }

    // When the properties list has an IN filter on parent, the run goes once per parent; otherwise
    // an IN filter on id runs once per id. Otherwise the parents come from an accounts listing
    // first, and the driver filters the rows by the rest of the WHERE.
    if (StringUtils.equalsIgnoreCase(operationName, "googleanalyticsPropertiesList")) {
      if (statement.getSelect().getWhere() != null) {
        String[] parentValues = findFilterValues(statement.getSelect().getWhere(), "parent");
        if (parentValues != null) {
          runForParents(operationName, parentValues);
          return;          
        } 
        String[] values = findFilterValues(statement.getSelect().getWhere(), "id");
        if (values != null) {
          runForIds(operationName, values);
          return;
        }
      }
      runForParents(operationName, null);
      return;
    } else if (StringUtils.split(profile, ",").length > 1) {
      if (StringUtils.equalsIgnoreCase(operationName, "googleanalyticsReportingList")) {
        runForProfiles(operationName, StringUtils.split(profile, ","));
        return;
      } else {
        resultRecord.set("profileid", "ga:" + StringUtils.split(profile, ",")[0]); 
      }
    }
    
    // A GA4 connection with ReportType Reports sends real-time objects to the standard reporting
    // operation instead.
    if (StringUtils.equalsIgnoreCase(connection.getProperty("Schema"), "GoogleAnalytics4") && StringUtils.equalsIgnoreCase(connection.getProperty("ReportType"), "Reports") && StringUtils.equalsIgnoreCase(operationName, "googleanalyticsRealTimeReportingList")) {
      operationName = "googleanalyticsReportingList";
    }
    
    runOperation(operationName, resultRecord);
  }  


  /**
   * Writes one or two date ranges into index 0 and 1 of startdate and enddate. A value the
   * formatter rejects keeps its text; it is lowercased and then "daysago" is turned back into
   * "daysAgo". "30DaysAgo", for example, becomes "30daysAgo". With neither range shape present,
   * nothing is set.
   */
  private void applyDateRange() throws ApiException {
    String startDate;
    String endDate;
        
    GaRequestBuilder.DateRange range = reportQuery.getDateRange();
    if (range.hasPrimaryRangeOnly()) {
      startDate = range.getStartDate();
      endDate = range.getEndDate();
      try { startDate = StringUtils.formatDate(startDate, "yyyy-MM-dd");  } catch (Exception ignore) { }
      try { endDate = StringUtils.formatDate(endDate, "yyyy-MM-dd"); } catch (Exception ignore) { }
      resultRecord.setAt("startdate", startDate.toLowerCase().replace("daysago", "daysAgo"), 0);
      resultRecord.setAt("enddate", endDate.toLowerCase().replace("daysago", "daysAgo"), 0);
    } else if (range.hasFullRange()) {
      startDate = range.getStartDate();
      endDate = range.getEndDate();
      try { startDate = StringUtils.formatDate(startDate, "yyyy-MM-dd");  } catch (Exception ignore) { }
      try { endDate = StringUtils.formatDate(endDate, "yyyy-MM-dd"); } catch (Exception ignore) { }
      resultRecord.setAt("startdate", startDate.toLowerCase().replace("daysago", "daysAgo"), 0);
      resultRecord.setAt("enddate", endDate.toLowerCase().replace("daysago", "daysAgo"), 0);
      
      // The alternate range fills index 1, giving the request a comparison range beside the first.
      startDate = range.getStartDateAlt();
      endDate = range.getEndDateAlt(); 
      try {  startDate = StringUtils.formatDate(startDate, "yyyy-MM-dd");  } catch (Exception ignore) { }
      try { endDate = StringUtils.formatDate(endDate, "yyyy-MM-dd"); } catch (Exception ignore) { }
      resultRecord.setAt("startdate", startDate.toLowerCase().replace("daysago", "daysAgo"), 1);
      resultRecord.setAt("enddate", endDate.toLowerCase().replace("daysago", "daysAgo"), 1);
    }
  }
  
  /**
   * Unlike applyDateRange, formatter errors here propagate. With only a start, the end is now;
   * with only an end, the start is that end moved by shift(-1); with neither, the end is now and
   * the start is now moved by shift(-1). The values are set plainly, not by index.
   */
  private void applyReportViewDateRange() throws ApiException {
    String startDate;
    String endDate;
    
    GaRequestBuilder.DateRange range = reportQuery.getDateRange(); 
    if (range.hasPrimaryRangeOnly()) {
      startDate = range.getStartDate();
      endDate = range.getEndDate();
      startDate = StringUtils.formatDate(startDate, "yyyy-MM-dd");
      endDate = StringUtils.formatDate(endDate, "yyyy-MM-dd");
      resultRecord.set("startdate", startDate);
      resultRecord.set("enddate", endDate);
    } else if (! StringUtils.isEmpty(range.getStartDate()) && StringUtils.isEmpty(range.getEndDate())) {
      startDate = StringUtils.formatDate(range.getStartDate(), "yyyy-MM-dd");      
      resultRecord.set("startdate", startDate);
      DateValue date = DateValue.now();
      endDate = StringUtils.formatDate(date.toString(), "yyyy-MM-dd");
      resultRecord.set("enddate", endDate);      
    } else if (! StringUtils.isEmpty(range.getEndDate()) && StringUtils.isEmpty(range.getStartDate())) {     
      endDate = StringUtils.formatDate(range.getEndDate(), "yyyy-MM-dd");
      resultRecord.set("enddate", endDate);
      DateValue date = DateValue.parse(range.getEndDate());
      date.shift(-1);
      startDate = StringUtils.formatDate(date.toString(), "yyyy-MM-dd");
      resultRecord.set("startdate", startDate);
    } else if (StringUtils.isEmpty(range.getEndDate()) && StringUtils.isEmpty(range.getStartDate())) {
      DateValue date = DateValue.now();
      endDate = StringUtils.formatDate(date.toString(), "yyyy-MM-dd");
      resultRecord.set("enddate", endDate);
      date.shift(-1);
      startDate = StringUtils.formatDate(date.toString(), "yyyy-MM-dd");
      resultRecord.set("startdate", startDate);    
    }
  }
  
  
  /**
   * Each call re-checks the LIMIT, so the paging loops stop issuing requests once enough rows
   * arrived. This object is passed as listener, so records reach processResult.
   */
  protected void runOperation(String operationName, ResultRecord result) throws ApiException {
    if (maxRows > 0 && rowsFetched >= maxRows) {
      return;
    }
    
    requestContext.execute(createOperation(operationName), result, this);
  }

  /**
   * Searches an AND/OR tree for "column IN (...)" on the named column and returns the list items
   * as strings. When both sides match, the left one wins. Any other operator or shape gives null.
   * Each list item is read as a Literal.
   */
  private String[] findFilterValues(Expression expression, String columnName) throws ApiException {
    if (expression instanceof ComparisonExpression) { 
      if (((ComparisonExpression)expression).getOperator() == Operator.IN) {
        if (((ComparisonExpression)expression).getLeft() instanceof ColumnRef &&
            StringUtils.equalsIgnoreCase(((ColumnRef) ((ComparisonExpression)expression).getLeft()).getName(), columnName)) {
          if (((ComparisonExpression)expression).getRight() instanceof ExpressionList) {
            Expression[] values = ((ExpressionList) ((ComparisonExpression)expression).getRight()).getItems();
            String returnValues[] = new String[values.length];
            for (int i = 0; i < values.length; i++) {
              returnValues[i] = ((Literal)values[i]).getValue();
            }
            return returnValues;
          }
        }
      }
    } else if (expression instanceof LogicalExpression) { 
      String[] leftValues = findFilterValues(((LogicalExpression)expression).getLeft(), columnName);
      String[] rightValues = findFilterValues(((LogicalExpression)expression).getRight(), columnName);
      if (leftValues == null) {
        return rightValues;
      } else {
        return leftValues;
      }
    }
    return null;
  }


  /**
   * The profile currently being processed is kept in the state store, so a paged query resumes
   * from that profile instead of the first. If it is not in the list, the first profile is the
   * start.
   */
  private void runForProfiles(String operationName, String[] profiles) throws ApiException {
    int start = 0;
    String currentProfileId = (String)FilterConverter.getStateValue(FilterConverter.getState(requestContext), "currentprofileId");
    if (!StringUtils.isEmpty(currentProfileId)) {
      start = Math.max(0, StringUtils.indexOf(profiles, currentProfileId));
    } 
    for (int i = start; i < profiles.length; i++) {
      resultRecord.set("profileid", "ga:" + profiles[i]);
      // The profile is saved before its first request, so a page break mid-profile resumes here.
      FilterConverter.setStateValue(FilterConverter.getState(requestContext), "currentprofileId", profiles[i]);
      runOperation(operationName, resultRecord);
      // Each profile's pages are read before the next profile, from the token processResult keeps.
      while (!StringUtils.isEmpty(nextPageToken)) {
        resultRecord.set("nextLink", nextPageToken);
        resultRecord.set("nextPageToken", nextPageToken);
        // Cleared before the call, so the loop ends unless processResult records a new token.
        nextPageToken = null;
        runOperation(operationName, resultRecord);
      }
      // Cleared so the next profile starts from its first page.
      resultRecord.set("nextLink", null);
      resultRecord.set("nextPageToken", null);
    }
  }
  
  /**
   * Each id gets its own request, with an id filter added to the builder before that run.
   */
  private void runForIds(String operationName, String[] values) throws ApiException {
    for (String value : values) {
      reportQuery.addFilter("id", value, false);
      runOperation(operationName, resultRecord);
    }
  }
          
  
  /**
   * With no parents given, the accounts listing runs first, with the builder's ready flag set. If
   * that leaves a "name" filter in the builder, its comma-separated values become the parents, and
   * the filters and flag are reset. Each parent then gets the operation's pages in turn. A pending
   * text from the builder is used as the next accounts page token, and the method recurses to
   * handle the next batch of accounts.
   */
  private void runForParents(String operation, String[] parents) throws ApiException {
    if (parents == null || parents.length == 0) {
      reportQuery.ready = true;
      runOperation("googleanalyticsAccountsList", resultRecord);
      if (reportQuery.getFilters().containsKey("name")) {
        parents = StringUtils.split(reportQuery.getFilters().get("name").getValue(), ",");
        reportQuery.getFilters().clear();
        reportQuery.ready = false;
      }
    }
    if (parents != null) {
      for (String value : parents) {
        reportQuery.addFilter("parent", value, false);
        // The token is cleared so each parent begins at its first page instead of the previous
        // parent's last token.
        resultRecord.set("nextPageToken", null);
        runOperation(operation, resultRecord);
        while (!StringUtils.isEmpty(nextPageToken)) {
          resultRecord.set("nextPageToken", nextPageToken);
          nextPageToken = null;
          runOperation(operation, resultRecord);
        }
        resultRecord.set("nextPageToken", null);
      }
      String filterTokenValue = reportQuery.takePendingText();
      if (!StringUtils.isEmpty(filterTokenValue)) {
        resultRecord.set("nextPageToken", filterTokenValue);
        // Recursing with null parents reruns the accounts listing from the pending token; the
        // token is cleared afterwards so later calls start fresh.
        runForParents(operation, null);
        resultRecord.set("nextPageToken", null);        
      }
    }	  
  }
  
  /**
   * Builds the comma-separated metric list: columns flagged as default metrics, every
   * metric column plus extra metrics for SELECT *, or the selected metrics mapped to
   * internal names. The result must hold 1 to 10 entries.
   */
  private String buildMetrics(String operation) throws ApiException { 
    StringBuilder metrics = new StringBuilder();
    short counter = 0;

    // A SELECT * shows up as a wildcard first column in the builder.
    boolean useAsterisk = reportQuery.columns.get(0).type == GaRequestBuilder.ColumnType.WILDCARD;

    // Default metrics come only from metadata columns flagged other:defaultmetric, using the
    // internal name when present.
    if (useDefaultMetrics) {
      for (int i = 0; i < columnMetadata.getColumnCount(); i++) {
        if (StringUtils.toBoolean(columnMetadata.getColumnAttribute(i, "other:defaultmetric"), false)) {
          appendColumn(metrics, StringUtils.defaultIfEmpty(columnMetadata.getColumn(i).getAttribute("other:internalname"), columnMetadata.getColumnName(i)));
          counter++;
        }
      }
    } else if (!useDefaultMetrics && useAsterisk) {
      // With defaults off and SELECT *, every column the builder typed as METRIC is taken, plus
      // the builder's extra metrics, so a long schema can exceed the ten-metric limit.
      for (int i = 0; i < columnMetadata.getColumnCount(); i++) {
        if (((GaRequestBuilder.Column) reportQuery.columnsByName.get(columnMetadata.getColumnName(i))).type == GaRequestBuilder.ColumnType.METRIC) {
          appendColumn(metrics, StringUtils.defaultIfEmpty(columnMetadata.getColumn(i).getAttribute("other:internalname"), columnMetadata.getColumnName(i)));
          counter++;
        }
      }
      for (String name : reportQuery.getMetrics()) {
        appendColumn(metrics, name);
        counter++;
      }
    } else {
      for (String name : reportQuery.getMetrics()) {
        // An unknown column name is sent as written, so "ga:users" not in the metadata passes
        // through; any other lookup error is rethrown.
        try {
          name = StringUtils.defaultIfEmpty(columnMetadata.findColumn(name).getAttribute("other:internalname"), name);
        } catch (ApiException e) {
          if (!StringUtils.contains(StringUtils.getMessage(e), "Invalid column name", true)) {
            throw e;
          }
        }
        appendColumn(metrics, name);
        counter++;
      }
    }
    // The count is checked after all branches: zero metrics or eleven and more fail before any
    // request is sent.
    if (counter == 0) {
      throw ErrorFactory.create("GetAnalyticsDataException", "At least one metric must be specified in the query.");
    } else if (counter > 10) {
      throw ErrorFactory.create("GetAnalyticsDataException", "At most ten metrics can be specified in the query.");
    }
    return metrics.toString();
  }
  
  /**
   * Adds a comma between entries, and for Universal Analytics prefixes names missing "ga:".
   * "sessions" becomes "ga:sessions" there, while a GA4 name stays as given; the prefix check
   * ignores case.
   */
  private void appendColumn(StringBuilder builder, String value) throws ApiException {
    if (builder.length() > 0) {
      builder.append(",");
    }
    if (!StringUtils.startsWith(value, "ga:", true) && StringUtils.equalsIgnoreCase(resultRecord.get("schema"), GoogleAnalyticsConnector.universalSchema)) {
      builder.append("ga:");
    }
    builder.append(value);
  }

  private String buildDimensions(boolean withSegment) throws ApiException {
    StringBuilder dimensions = new StringBuilder();
    short counter = 0;
    boolean useAsterisk = reportQuery.columns.get(0).type == GaRequestBuilder.ColumnType.WILDCARD;
    // Dimensions requested through the builder win over the metadata defaults when any exist.
    if (useDefaultDimensions && reportQuery.getRequestedDimensions().size() > 0) {
      for (String name : reportQuery.getRequestedDimensions()) {
        appendColumn(dimensions, name);
        counter++;
      }
    } else if (useDefaultDimensions && reportQuery.getRequestedDimensions().size() == 0) {
      for (int i = 0; i < columnMetadata.getColumnCount(); i++) {
        if (StringUtils.toBoolean(columnMetadata.getColumnAttribute(i,"other:defaultdimension"), false)) {
          appendColumn(dimensions, StringUtils.defaultIfEmpty(columnMetadata.getColumn(i).getAttribute("other:internalname"), columnMetadata.getColumnName(i)));
          counter++;
        }
      }
    } else if (!useDefaultDimensions && useAsterisk) {
      // With defaults off and SELECT *, every metadata column flagged other:dimension is sent,
      // then the requested dimensions.
      for (int i = 0; i < columnMetadata.getColumnCount(); i++) {
        if (StringUtils.toBoolean(columnMetadata.getColumnAttribute(i,"other:dimension"), false)) {
          appendColumn(dimensions, StringUtils.defaultIfEmpty(columnMetadata.getColumn(i).getAttribute("other:internalname"), columnMetadata.getColumnName(i)));
          counter++;
        }
      }
      for (String name : reportQuery.getRequestedDimensions()) {
        appendColumn(dimensions, name);
        counter++;
      }
    } else {
      // Explicit dimension columns are mapped to internal names; here findColumn errors are not
      // caught, unlike in buildMetrics.
      Vector dims = reportQuery.getDimensions();
      if (dims != null) {            
        for (Object dim : dims) {
          appendColumn(dimensions, StringUtils.defaultIfEmpty(columnMetadata.findColumn((String) dim).getAttribute("other:internalname"), (String)dim));
          counter++;
        }        
      }
      for (String name : reportQuery.getRequestedDimensions()) {                
        appendColumn(dimensions, name);
        counter++;
      }   
      // Saved so processResult can name v3 dimension values by the requested dimensions.
      dimensionNames = StringUtils.toArray(reportQuery.getRequestedDimensions());
    }

    // The segment dimension is added only for Universal Analytics on v4 when segments exist, and
    // it counts toward the limit.
    if (withSegment && StringUtils.equalsIgnoreCase(resultRecord.get("ApiVersion"), "v4")) { 
      if (StringUtils.equalsIgnoreCase(resultRecord.get("schema"), GoogleAnalyticsConnector.universalSchema)) {
        appendColumn(dimensions, "segment");
        counter++;
      }
    } 

    int maxDimensionCount;

    // Limits: 7 for Universal Analytics v3, 9 for other Universal Analytics versions, 4 for
    // non-Universal real-time, 9 otherwise. Eight dimensions on UA v3, for example, fail.
    if (StringUtils.equalsIgnoreCase(resultRecord.get("schema"), GoogleAnalyticsConnector.universalSchema)) {
      if (StringUtils.equalsIgnoreCase(resultRecord.get("ApiVersion"), "v3")) {
        maxDimensionCount = 7;
      } else {
        maxDimensionCount = 9;
      }
    } else {
      if (StringUtils.equalsIgnoreCase(resultRecord.get("operation"), "googleanalyticsRealTimeReportingList")) {
        maxDimensionCount = 4;
      } else {
        maxDimensionCount = 9;
      }
    }
    if (counter > maxDimensionCount) {
      throw ErrorFactory.create("GetAnalyticsDataException", "At most {0} dimensions can be specified in the query.", maxDimensionCount);
    }
    return dimensions.toString();
  }

  
  /**
   * SELECT * turns both defaults on, except for Global_Access_Object. Otherwise, any non-pseudo metadata column missing from the
   * SELECT turns both off, but dimensions go back to default when no dimension column is selected.
   * Connection properties then override, with UseDefaultDimensions read only when
   * UseDefaultMetrics is empty.
   */
  private void resolveDefaults() throws ApiException {
    if (connection != null && statement != null) {

      // The size check keeps an empty column list from reaching get(0).
      if (reportQuery.columns.size() > 0 && reportQuery.columns.get(0).type == GaRequestBuilder.ColumnType.WILDCARD) {
        useDefaultMetrics = useDefaultDimensions = !StringUtils.equalsIgnoreCase(objectName, "Global_Access_Object");
      } else {
        for (ColumnMetadata column: columnMetadata.getColumns()) {
          boolean used = false;
          String name = column.getName();
          // Pseudo columns and unnamed columns do not count as missing from the SELECT.
          if (name == null || StringUtils.toBoolean(column.getAttribute("IsPseudoColumn"), false)) {
            continue;
          }
          name = name.toLowerCase();
          for (int i = 0; i < reportQuery.columns.size(); i++) {
            GaRequestBuilder.Column c = reportQuery.columns.get(i);
            if (c.name.toLowerCase().equals(name)) {
              used = true;
              break;
            }
          }
          // One unselected real column is enough to turn both defaults off; the scan stops there.
          if (!used) {
            useDefaultMetrics = false;
            useDefaultDimensions = false;
            break;
          }
        }
        boolean dimensionSelected = false;
        for (int i = 0; i < reportQuery.columns.size(); i++) {
          GaRequestBuilder.Column c = reportQuery.columns.get(i);
          if (c.type == GaRequestBuilder.ColumnType.DIMENSION && !dimensionSelected) {
            dimensionSelected = true;
            break;
          }
        }
        // A SELECT of only metrics still gets the default dimensions.
        if (!dimensionSelected) {
          useDefaultDimensions = true;
        }
      }

      if (StringUtils.equalsIgnoreCase(objectName, "Global_Access_Object")) {
        return;
      }

      // A non-boolean value becomes a user-facing error naming the property.
      if (!StringUtils.isEmpty(connection.getProperty("usedefaultmetrics"))) {
        try {
          useDefaultMetrics = StringUtils.toBoolean(connection.getProperty("usedefaultmetrics"), false);
        } catch (ApiException e) {
          throw ErrorFactory.create("GetAnalyticsDataException", "Value for UseDefaultMetrics connection property is not set to a valid boolean.");
        }
      } else if (!StringUtils.isEmpty(connection.getProperty("usedefaultdimensions"))) {
        try {
          useDefaultDimensions = StringUtils.toBoolean(connection.getProperty("usedefaultdimensions"), false);
        } catch (ApiException e) {
          throw ErrorFactory.create("GetAnalyticsDataException", "Value for UseDefaultDimensions connection property is not set to a valid boolean.");
        }
      }

    } else {
      // Without a connection or statement, both defaults are off.
      useDefaultMetrics = false;
      useDefaultDimensions = false;
    }
  }

  /**
   * Fills the two column lists that processResult maps v3 values onto. With both defaults on,
   * every non-pseudo, non-hidden metadata column counts, split by the dimension attribute.
   * Otherwise only the SELECT's columns count, by their builder type, and GENERAL columns are
   * skipped. Names are lowercased unless they contain "custom".
   */
  private void collectSelectColumns(StringBuilder dimensionColumns, StringBuilder metricColumns) throws ApiException {
    if (useDefaultMetrics && useDefaultDimensions) {
      for (ColumnMetadata column: columnMetadata.getColumns()) {
        String columnName = column.getName().contains("custom") ? column.getName() : column.getName().toLowerCase();
        if (reportQuery.isPseudoColumn(column) || StringUtils.toBoolean(column.getAttribute(BaseQuery.ATTR_HIDDEN), false)) {
          continue;
        }
        if (StringUtils.toBoolean(column.getAttribute(ATTR_DIMENSION), false)) {
          if (dimensionColumns.length() > 0) {
            dimensionColumns.append(",");
          }
          dimensionColumns.append(columnName);
        } else {
          if (metricColumns.length() > 0) {
            metricColumns.append(",");
          }
          metricColumns.append(columnName);
        }        
      }      
    } else {
      for (int i = 0; i < reportQuery.columns.size(); i++) {
        GaRequestBuilder.Column column = reportQuery.columns.get(i);
        String columnName = column.name.contains("custom") ? column.name : column.name.toLowerCase();
        if (column.type == GaRequestBuilder.ColumnType.GENERAL) {
          continue;
        } else if (column.type == GaRequestBuilder.ColumnType.DIMENSION) {
          if (dimensionColumns.length() > 0) {
            dimensionColumns.append(",");
          }
          dimensionColumns.append(columnName);          
        } else if (column.type == GaRequestBuilder.ColumnType.METRIC) {
          if (metricColumns.length() > 0) {
            metricColumns.append(",");
          }  
          metricColumns.append(columnName);          
        }        
      }
    }    
  }
  
  
   /**
    * Picks the handler class for an operation name. Only the metadata name is matched
    * case-insensitively; the others must match exactly. The reporting list and the global access
    * object share ReportingOperation. Any other name fails with "Unknown operation".
    */
   private OperationHandler createOperation(String operationName) throws ApiException {
    OperationHandler op;
    
    if (operationName.equals("googleanalyticsReportingList")) {
      op = new ReportingOperation();
    } else if (operationName.equals("googleanalyticsGlobalAccessObject")) {
      op = new ReportingOperation();
    } else if (operationName.equals("googleanalyticsRealTimeReportingList")) { 
      op = new RealTimeOperation();
    } else if (operationName.equals("googleanalyticsAccountsList")) {
      op = new AccountsOperation();
    } else if (operationName.equals("googleanalyticsAccountSummariesList")) {
      op = new AccountSummariesOperation();
    } else if (operationName.equals("googleanalyticsPropertiesList")) {
      op = new PropertiesOperation();    
    } else if (operationName.equalsIgnoreCase("googleanalyticsMetadataList")) {
      op = new MetadataOperation();
    } else if (operationName.equals("googleanalyticsuserLinks") || operationName.equals("googleanalyticsgoogleAdsLinks") ||
        operationName.equals("googleanalyticsfirebaseLinks") || operationName.equals("googleanalyticsdataStreams")) {
      op = new UserLinksOperation();
    } else if (operationName.equals("googleanalyticsProfilesList")) {
      op = new ProfilesOperation();
    } else if (operationName.equals("googleanalyticsSegmentsList")) {
      op = new SegmentsOperation();
    } else if (operationName.equals("googleanalyticsWebPropertiesList")) {
      op = new WebPropertiesOperation();  
    } else if (operationName.equals("googleanalyticsUserActivityList")) {
      op = new UserActivityOperation();
    } else if (operationName.equals("googleanalyticsGoalsList")) {
      op = new GoalsOperation();
    } else {
      throw ErrorFactory.create("GetAnalyticsDataException", "Unknown operation: {0}", operationName);
    }
    return op;
  }
   
   @Override
   public void processResult(ResultRecord record) throws ApiException {
     // Once the LIMIT is met, later records are neither counted nor mapped.
     if ((maxRows > 0 && rowsFetched >= maxRows)) {
       return;
     }  
    rowsFetched++;

    String nextLink = record.get("nextLink");
    // The record's nextPageToken is preferred, and nextLink is used when it is empty.
    nextPageToken = StringUtils.defaultIfEmpty(record.get("nextPageToken"), nextLink);

    if (!StringUtils.isEmpty(nextPageToken)) {
      // The token is stored with the running row count in the form that open splits apart, such as
      // "tok|250", so a resumed query knows how many rows it already returned.
      record.set("rows@next", nextPageToken + "|" + rowsFetched);
    }

    if (useV3Api) {
      String[] dimensionColumnNames = StringUtils.split(dimensionColumns.toString(), ",");

      // v3 returns dimension values as one comma-separated string; they are matched to column
      // names by position.
      String[] dimensions = StringUtils.split(record.get("dimensions"), ",");
      
      // When the value count equals the requested dimensions, those names are used instead. With
      // "US,Boston" and requested dimensions country and city, country gets US and city gets
      // Boston.
      if (dimensions != null && dimensions.length == dimensionNames.length) {
        dimensionColumnNames = dimensionNames;
      }
      
      if (dimensions != null && dimensionColumnNames.length == dimensions.length) {        
        for (int i = 0; i < dimensionColumnNames.length; i++) {
          // A value already present in the record is kept; only empty columns are filled.
          if (StringUtils.isEmpty(record.get(dimensionColumnNames[i]))) {
            record.set(dimensionColumnNames[i], dimensions[i]);
          }
        }
      }

      
      String[] metricColumnNames = StringUtils.split(metricColumns.toString(), ",");
      String[] metrics = StringUtils.split(record.get("metrics"), ",");

      // Metric values are mapped by position, as far as the returned values go.
      if (metrics != null) {      
        for (int i = 0; i < metricColumnNames.length && i < metrics.length; i++) {
          record.set(metricColumnNames[i], metrics[i]);
        }
      }    

    } else {
      // Outside v3 each aliased column receives the value under its internal name, so the SQL name
      // and the API name both carry the value.
      Enumeration iter = columnAliases.keys();
      while (iter.hasMoreElements()) {
        String internalName = (String) iter.nextElement();
        String name = (String) columnAliases.get(internalName);
        record.set(name, record.get(internalName));
      }
    }       
    // The builder's mirror filters are copied into the request context after every record, before
    // the commit.
    for (String key: StringUtils.keys(sessionProperties)) {
      requestContext.setProperty(key, (String) sessionProperties.get(key));
    }
    requestContext.commit();
  }
   
}
