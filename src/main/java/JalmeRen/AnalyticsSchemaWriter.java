/*
 * Generates an API script schema (.rsd) that describes a reporting table. createSchema picks one
 * of two XML templates from the connection's schema setting and turns the dimensions and metrics
 * inputs into ColumnSpec entries in the shared columns table. For the v3 API or the GA4 schema, it
 * then fetches remote metadata through loadColumnTypes or loadMetadata to set each column's data
 * type. Each column is rendered through columnTemplate, and the filled template goes to a file
 * under Location, to a supplied output stream, or to the filedata result. The response handler's
 * records are read back directly after parsing, so the listener callback is left empty.
 */
package JalmeRen;

import JalmeRen.GaRequestBuilder.ColumnType;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class AnalyticsSchemaWriter extends ColumnAttribute implements TableFunction, DataListener {

  /**
   * Template for any non-GA4 schema: positions 1 to 4 take the escaped title, the escaped
   * description, the dimension lines and the metric lines. createSchema either replaces the
   * defaultProfileValue marker on the Profile input with a default attribute or erases it. There
   * is no fifth placeholder, so the propertyId that createSchema passes to String.format is
   * ignored here.
   */
  protected String universalSchemaTemplate = "<api:script xmlns:api=\"http://apiscript.com/ns?v1\">\r\n" +
                                    "  <api:info title=\"%1$s\"    desc=\"%2$s\" other:version=\"20\">\r\n" +
                                    "\r\n" +
                                    "    <!-- Column definitions -->\r\n" +
                                    "%3$s%4$s\r\n" +
                                    "    <attr  name=\"StartDate\"   xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"Start date for fetching Analytics data. Either a date string or a relative date (for example, today, yesterday, or #daysAgo).\" other:internalcolumn=\"true\" other:internalname=\"StartDate\" />\r\n" +
                                    "    <attr  name=\"EndDate\"     xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"End date for fetching Analytics data. Either a date string or a relative date (for example, today, yesterday, or #daysAgo).\" other:internalcolumn=\"true\" other:internalname=\"EndDate\" />\r\n" +
                                    "    <attr  name=\"Dimensions\"  xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"A comma-separated list of dimensions to retrieve in addition to the columns defined in the schema. Set to empty string to retrieve no dimensions.\" other:internalcolumn=\"true\" other:internalname=\"Dimensions\" />\r\n" +
                                    "    <attr  name=\"Metrics\"     xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"A comma-separated list of metrics to retrieve in addition to the columns defined in the schema.\" other:internalcolumn=\"true\" other:internalname=\"Metrics\" />\r\n" +
                                    "    <attr  name=\"CohortTypes\" xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"Available only when using the V4 API. A comma-separated list of cohort types. The default value is FIRST_VISIT_DATE\" other:internalcolumn=\"true\" other:internalname=\"CohortTypes\" />\r\n" +
                                    "    <attr  name=\"SamplesReadCounts\" xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"Comma separated list of samples read counts when the response data is sampled.\" other:internalcolumn=\"true\" other:internalname=\"SamplesReadCounts\" />\r\n" +
                                    "    <attr  name=\"SamplingSpaceSizes\" xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"Comma separated list of samples space sizes counts when the response data is sampled.\" other:internalcolumn=\"true\" other:internalname=\"SamplingSpaceSizes\" />\r\n" +
                                    "\r\n" +
                                    "    <!-- Psuedo-Column definitions -->\r\n" +
                                    "    <input name=\"Segments\"                               desc=\"Segments the data returned for your request.  Either a SegmentID or a custom segment.\" />\r\n" +
                                    "    <input name=\"Profile\"    defaultProfileValue         desc=\"The Profile ID or website URL to retrieve data from.\" />\r\n" +
                                    "  </api:info>\r\n" +
                                    "\r\n" +
                                    "  <!-- Important table information -->\r\n" +
                                    "  <api:set attr=\"service\" value=\"Reporting\" />\r\n" +
                                    "\r\n" +
                                    "  <api:script method=\"GET\">\r\n" +
                                    "    <api:set attr=\"operation\" value=\"googleanalyticsReportingList\" />\r\n" +
                                    "    <api:call op=\"googleanalyticsadoGetAnalyticsData\" output=\"out\" >\r\n" +
                                    "      <api:push item=\"out\"/>\r\n" +
                                    "    </api:call>\r\n" +
                                    "  </api:script>\r\n" +
                                    "\r\n" +
                                    "</api:script>";

  /**
   * Template for the GA4 schema, with the same four positions plus %5$s for the property ID in the
   * Property setting. It has no profile or sampling columns, and createSchema swaps
   * defaultOperationValue for the realtime or the standard reporting operation.
   */
  protected String ga4SchemaTemplate = 
                                    "<api:script xmlns:api=\"http://apiscript.com/ns?v1\">\r\n" +
                                    "  <api:info title=\"%1$s\"    desc=\"%2$s\" other:version=\"20\">\r\n" +
                                    "\r\n" +
                                    "    <!-- Column definitions -->\r\n" +
                                    "%3$s%4$s\r\n" +
                                    "    <attr  name=\"StartDate\"   xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"Start date for fetching Analytics data. Either a date string or a relative date (for example, today, yesterday, or #daysAgo).\" other:internalcolumn=\"true\" other:internalname=\"StartDate\" />\r\n" +
                                    "    <attr  name=\"EndDate\"     xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"End date for fetching Analytics data. Either a date string or a relative date (for example, today, yesterday, or #daysAgo).\" other:internalcolumn=\"true\" other:internalname=\"EndDate\" />\r\n" +
                                    "    <attr  name=\"Dimensions\"  xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"A comma-separated list of dimensions to retrieve in addition to the columns defined in the schema. Set to empty string to retrieve no dimensions.\" other:internalcolumn=\"true\" other:internalname=\"Dimensions\" />\r\n" +
                                    "    <attr  name=\"Metrics\"     xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"A comma-separated list of metrics to retrieve in addition to the columns defined in the schema.\" other:internalcolumn=\"true\" other:internalname=\"Metrics\" />\r\n" +
                                    "    <attr  name=\"CohortTypes\" xs:type=\"string\"     readonly=\"true\"    required=\"false\"  desc=\"Available only when using the V4 API. A comma-separated list of cohort types. The default value is FIRST_VISIT_DATE\" other:internalcolumn=\"true\" other:internalname=\"CohortTypes\" />\r\n" +
                                    "\r\n" +
                                    "    <!-- Psuedo-Column definitions -->\r\n" +
                                    "  </api:info>\r\n" +
                                    "\r\n" +
                                    "  <!-- Important table information -->\r\n" +
                                    "  <api:set attr=\"service\" value=\"Reporting\" />\r\n" +
                                    "  <api:set attr=\"Property\" value=\"%5$s\" />\r\n" +
                                    "\r\n" +
                                    "  <api:script method=\"GET\">\r\n" +
                                    "    <api:set attr=\"operation\" value=\"defaultOperationValue\" />\r\n" +
                                    "    <api:call op=\"googleanalyticsadoGetAnalyticsData\" output=\"out\" >\r\n" +
                                    "      <api:push item=\"out\"/>\r\n" +
                                    "    </api:call>\r\n" +
                                    "  </api:script>\r\n" +
                                    "\r\n" +
                                    "</api:script>";

  /**
   * One column line with these slots: 1 name, 2 xs:type, 3 the other:dimension value, 4 an
   * optional default-dimension or default-metric attribute, 5 OLAP type, 6 internal name, which
   * receives the label.
   */
  protected String columnTemplate = "    <attr  name=\"%1$s\"  xs:type=\"%2$s\"  readonly=\"true\"  required=\"false\" other:dimension=\"%3$s\" %4$s other:OLAPType=\"%5$s\" other:internalname=\"%6$s\"  />\r\n";
  /**
   * Replaced by each metadata fetch; loadMetadata and loadColumnTypes read the parsed records back
   * from it with getRecords.
   */
  private ResponseHandler responseHandler;
  
  /**
   * Raw entries from the dimensions and metrics inputs, each either name or name=label; either may
   * be null, which createSchema checks before looping.
   */
  private String[] dimensionNames;
  private String[] metricNames;

  /**
   * A column waiting to be rendered: name fills the name attribute, label fills
   * other:internalname, type selects dimension or metric formatting, and dataType fills xs:type.
   */
  class ColumnSpec {
    public String name;
    public ColumnType type;
    public String dataType; 
    public String label;

    public ColumnSpec(String name, ColumnType type, String dataType) {
      this.name = name;
      this.type = type;
      this.dataType = dataType;
      // Only loadMetadata uses this constructor, so columns built from metadata always have a
      // label equal to their API name.
      this.label = name; 
    }

    public ColumnSpec(String name, ColumnType type, String dataType, String label) {
      this.name = name;
      this.type = type;
      // Requested columns pass null here, so they start as "String" until a metadata lookup
      // overwrites dataType.
      this.dataType = StringUtils.isNullOrEmpty(dataType) ? "String" : dataType; 
      this.label = label; 
    }
  };
  /**
   * Keyed by lower-cased column name, so metadata lookups match regardless of case and a repeated
   * name keeps only the last entry put. createSchema fills it, and the load methods update it or
   * add to it.
   */
  private Hashtable columns = new Hashtable();

  @Override
  public String getPrefix() {
    return "";
  }

  /*
  * Entry point for this function.
  * @param context RequestContext instance that describes state for this request
  * @exception ApiException thrown by an API in the event of an error
  */
  @Override
  public void execute(RequestContext context) throws ApiException {
    requestContext = context;
    // requestContext is assigned first because createSchema reads every input, attribute and
    // result through that field.
    initialize(requestContext);
    createSchema();
  }

  /*
  * Builds an RSD schema for the requested table and writes it to a file, the output stream or the result.
  */
  public void createSchema() throws ApiException {
    ConnectionHolder conn = (ConnectionHolder) requestContext.getAttribute("connection");
    // This permission is checked on every call; the diskio permission further down is checked only
    // when writing to disk.
    conn.checkPermission("createschema", "CreateCustomSchema");
    OutputStream stream = (OutputStream) requestContext.getAttribute("stream:FileStream");
    String schema = connectionSettings.getValue("schema");
    // Defaults to true when WriteToFile is not supplied, so a file is written unless the caller
    // opts out.
    boolean write = StringUtils.toBoolean(requestContext.getInput("WriteToFile"), true);
    String location = conn.getProperty("Location");
    String tableName = requestContext.getInput("tablename");
    String profile = requestContext.getInput("profile");    
    String propertyId = StringUtils.valueOrDefault(requestContext.getInput("propertyId"), "");
    String description = requestContext.getInput("description") == null ? "" : requestContext.getInput("description");
    // Any schema value other than the GA4 constant, compared ignoring case, selects the universal
    // template.
    String template = StringUtils.equalsIgnoreCase(schema,GoogleAnalyticsConnector.ga4Schema) ? ga4SchemaTemplate : universalSchemaTemplate;
    
    if (write){
      if (StringUtils.isNullOrEmpty(location))
        throw ErrorFactory.create("Connection", "The connection property '{0}' must be specified.", "Location");
      conn.checkPermission("diskio", "CreateCustomSchema");
      // Files go into a subfolder named after the schema setting under Location; without write,
      // location stays the raw Location property.
      location = StringUtils.combinePath(location, schema);
    }

    if (StringUtils.isNullOrEmpty(tableName))
      throw ErrorFactory.create("CreateSchemaException", "The table name is null or empty.");

    if(StringUtils.equalsIgnoreCase(   connectionSettings.getValue("schema") , GoogleAnalyticsConnector.ga4Schema)){
      // Only the GA4 template contains defaultOperationValue: a reporttype of realtime selects the
      // realtime listing operation, and anything else selects the standard one.
      if(StringUtils.equalsIgnoreCase(   connectionSettings.getValue("reporttype") , "realtime")){
        template = StringUtils.replaceText(template, "defaultOperationValue", "googleanalyticsRealTimeReportingList");
                }
                else{
        template = StringUtils.replaceText(template, "defaultOperationValue", "googleanalyticsReportingList");
                }
    
    }else{
      // Only the universal template has defaultProfileValue: it is erased when there is no profile
      // input, otherwise it becomes default="..." with the profile XML- and bracket-escaped.
      if(StringUtils.isNullOrEmpty(profile))
        template = StringUtils.replaceText(template, "defaultProfileValue", "");
      else
        template = StringUtils.replaceText(template, "defaultProfileValue", "default=\"" + escapeValue(profile, true) + "\"");
    }
    
    // Counters that mark only the first seven dimensions and the first ten metrics as defaults.
    int dimCount = 0;
    int metricCount = 0; 
    
    // collect the requested columns
    String schemaFile = StringUtils.combinePath(location, tableName + ".rsd");
    // The target is checked only when writing; a table name such as ../other resolves outside the
    // schema folder and is rejected before any metadata fetch or write.
    if (write && !isInsideFolder(location, schemaFile))
      throw ErrorFactory.create("CreateSchemaException", "The table name '{0}' is not valid.", tableName);
    this.dimensionNames = StringUtils.splitValues(requestContext.getInput("dimensions"), true, ",");
    this.metricNames = StringUtils.splitValues(requestContext.getInput("metrics"), true, ",");
    
    if (this.dimensionNames != null) {
      for(String name : dimensionNames) {
        // For an entry like sessions=Total Sessions, the name is sessions, the label is Total
        // Sessions and the key is sessions. Without '=', splitPart returns the whole entry for
        // both parts.
        columns.put(splitPart(name, 0).toLowerCase(), new ColumnSpec(splitPart(name, 0), ColumnType.DIMENSION, null, splitPart(name, 1)));
      }
    }
    // Metrics are put after dimensions, so a metric that shares a dimension's name (ignoring case)
    // replaces it.
    if (this.metricNames != null) {
      for(String name : metricNames) {
        columns.put(splitPart(name, 0).toLowerCase(), new ColumnSpec(splitPart(name, 0), ColumnType.METRIC, null, splitPart(name, 1)));
      }
    }

    // Types come from the v3 metadata list only for a non-GA4 schema with apiversion v3, and from
    // property metadata for GA4; in every other case, requested columns keep "String".
    if(!StringUtils.equalsIgnoreCase(   connectionSettings.getValue("schema") , GoogleAnalyticsConnector.ga4Schema) && StringUtils.equalsIgnoreCase(   connectionSettings.getValue("apiversion") , "v3")){
            loadColumnTypes("https://www.googleapis.com/analytics/v3/metadata/ga/columns");
    }else if(StringUtils.equalsIgnoreCase(   connectionSettings.getValue("schema") , GoogleAnalyticsConnector.ga4Schema)){
      // With no requested columns, GA4 metadata supplies every column; otherwise it only updates
      // the types of requested ones. An empty propertyId falls back to "0" in the URL.
      boolean loadMetrics = (columns.size() == 0);
      loadMetadata("https://analyticsdata.googleapis.com/v1beta/",StringUtils.isNullOrEmpty(propertyId) ? "0" : propertyId, loadMetrics);
    }

    StringBuilder dimensionStringBuilder = new StringBuilder();
    StringBuilder measureStringBuilder = new StringBuilder();

    if(columns.size() > 0){
        // Key order comes from StringUtils.getKeys over the Hashtable, and that order decides
        // which columns receive the default flags.
        String[] colKeys = StringUtils.getKeys(columns);
        for (int i = 0; i < colKeys.length; i++) {
          String columnNameLowerCase = colKeys[i];
          if(((ColumnSpec)columns.get(columnNameLowerCase)).type == ColumnType.DIMENSION)
          {
        // The third argument closes the other:dimension quote and appends a second attribute,
        // giving other:dimension="true" other:dimensionfilter="true". While dimCount is 0 to 6,
        // the line also gets defaultdimension.
        dimensionStringBuilder.append(String.format(columnTemplate,
            ((ColumnSpec)columns.get(columnNameLowerCase)).name,
            ((ColumnSpec)columns.get(columnNameLowerCase)).dataType,
            "true\" other:dimensionfilter=\"true",
            (dimCount < 7 ? "other:defaultdimension=\"true\"" : ""),
            "DimensionAttribute",
            ((ColumnSpec)columns.get(columnNameLowerCase)).label));
            dimCount++;
          }else{
        // Metrics get other:dimension="false" and OLAP type Measure; those rendered while
        // metricCount is 0 to 9 are marked defaultmetric, so an eleventh metric gets an empty
        // fourth slot.
        measureStringBuilder.append(String.format(
        columnTemplate,
        ((ColumnSpec)columns.get(columnNameLowerCase)).name,
        ((ColumnSpec)columns.get(columnNameLowerCase)).dataType,
        "false",
        (metricCount < 10 ? "other:defaultmetric=\"true\"" : ""),
        "Measure", ((ColumnSpec)columns.get(columnNameLowerCase)).label));
                metricCount++;
          }
          
        }
    }
    
    try {
      // Declares all columns on the output before the result row is set and pushed.
      requestContext.getOutput().setColumns("*");
      // Exactly one destination is used: the file when write is true, otherwise the caller's
      // stream if one is present, otherwise the filedata result.
      if (write) {
          FileUtil.writeFile(requestContext, String.format(template,
                                 escapeValue(tableName, true),
                                 escapeValue(description, true),
                                 dimensionStringBuilder.toString(),
                                 measureStringBuilder.toString(),
                                 propertyId),

                schemaFile, FileUtil.CREATE, false);
      } else if (stream != null) {
        try {
          stream.write(StringUtils.toBytes(String.format(template,
                                            escapeValue(tableName, true),
                                            escapeValue(description, true),
                                            dimensionStringBuilder.toString(),
                                            measureStringBuilder.toString(),
                                            propertyId)));
        } 
        catch (IOException ioe) {
          // I/O failures on the stream are wrapped; the finally block closes the stream in every
          // case and ignores a close failure, so the write's own outcome is what propagates.
          throw new WrappedIOException(ioe);
        } 
        finally {
          try {
            stream.close();
          } 
          catch (IOException ioe)
          {
          }
        }
      } 
      else {
        requestContext.setResult("filedata", StringUtils.encodeFileData(String.format(template,
                                                 escapeValue(tableName, true),
                                                 escapeValue(description, true),
                                                 dimensionStringBuilder.toString(),
                                                 measureStringBuilder.toString(),
                                                 propertyId)));
      }
      // SchemaFile is set on every success path, including the stream and filedata outputs, where
      // nothing was written to that path.
      requestContext.setResult("SchemaFile", schemaFile);
      requestContext.setResult("Success", "True");
      requestContext.pushResult();
    }
    catch (ApiException error) {
      // Only an ApiException reaches here; a row with Success False is still pushed before the
      // error is rethrown with the original message.
      requestContext.setResult("Success", "False");
      requestContext.pushResult();
      throw ErrorFactory.create("CreateSchemaException", "An error occurred when writing to the file: {0}", error.getMessage());
    }

  }

  /**
   * Requests GA4 metadata for one property. With loadMetrics true, each record becomes a column:
   * records without a type become String dimensions and the rest become metrics with a mapped
   * type. With loadMetrics false, only columns already present get their dataType replaced.
   */
  private void loadMetadata(String url,String propertyId, boolean loadMetrics) throws ApiException {

    String accessToken = connectionSettings.getValue("oauthaccesstoken");
    // The token is required before any request is built; without it nothing is fetched.
    if (StringUtils.isNullOrEmpty(accessToken)) {
      throw ErrorFactory.create("AnalyticsCoreException", "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.");
    }

    String authorization = "Bearer " + accessToken;
    HttpRequest request = new HttpRequest(connectionSettings, connection.getRequestOptions());
    request.setContentType("application/json; charset=utf-8");
    // For example, propertyId 123 gives the base URL followed by properties/123/metadata.
    request.setUrl(url + "properties/" + propertyId + "/metadata");
    request.setHeader("Authorization", authorization);

    RequestExecutor executor = new RequestExecutor(request);
    ResponseReader responseReader = new ResponseReader();

    ArrayList rootNodes = new ArrayList();
    // Both the metrics and dimensions arrays are configured as record roots, while parsing is
    // started from the metrics path.
    rootNodes.add("/json/metrics/");
    rootNodes.add("/json/dimensions/");

    responseHandler = new ResponseHandler(requestContext);
    responseHandler.setListener(this);
    responseHandler.configure(new Hashtable(), rootNodes, true);

    responseHandler.parse(responseReader.read(executor), "/json/metrics/");
    ArrayList<ResultRecord> records =responseHandler.getRecords();
    
    for (ResultRecord record : records) {
      	    
      String id = record.getValue("apiName");
      
      if (loadMetrics) {
        ColumnType type=ColumnType.METRIC;
        String dataType=mapDataType(record.getValue("type"));
        // A record with no type value is treated as a dimension and given "String" with a capital
        // S, unlike the lower-case result mapDataType returns.
        if(StringUtils.isNullOrEmpty(record.getValue("type")))
        {
            type=ColumnType.DIMENSION;
            dataType="String";
        }
  
        // An existing key is overwritten, so a later record with the same lower-cased apiName
        // wins.
        columns.put(id.toLowerCase(), new ColumnSpec(id, type, dataType));
      }    
      else {
        // Records without an apiName, or whose name was not requested, are skipped, so this branch
        // never adds columns.
        if (!StringUtils.isNullOrEmpty(id) && columns.containsKey(id.toLowerCase())) {
          ColumnSpec col = (ColumnSpec)columns.get(id.toLowerCase());
          col.dataType = mapDataType(record.getValue("type"));
        }
      }
    }

  
  }

  /**
   * Fetches the v3 column metadata list and copies the mapped data type onto columns that are
   * already requested; it never adds columns.
   */
  private void loadColumnTypes(String url) throws ApiException {

    String accessToken = connectionSettings.getValue("oauthaccesstoken");
    if (StringUtils.isNullOrEmpty(accessToken)) {
      throw ErrorFactory.create("AnalyticsCoreException", "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.");
    }

    String authorization = "Bearer " + accessToken;
    HttpRequest request = new HttpRequest(connectionSettings, connection.getRequestOptions());
    request.setContentType("application/json; charset=utf-8");
    request.setUrl(url);
    request.setHeader("Authorization", authorization);

    RequestExecutor executor = new RequestExecutor(request);
    ResponseReader responseReader = new ResponseReader();

    responseHandler = new ResponseHandler(requestContext);
    responseHandler.setListener(this);
    responseHandler.parse(responseReader.read(executor), "json/items");

    ArrayList<ResultRecord> records =responseHandler.getRecords();
    
    for (ResultRecord record : records) {
      
      if(StringUtils.isNullOrEmpty(record.getValue("id")))
        continue;

      // Only IDs with the ga: prefix are considered; the three-character prefix is dropped, so
      // ga:sessions matches the key sessions.
      if (!StringUtils.startsWith(record.getValue("id"), "ga:", true))
        continue;

      String id = record.getValue("id").substring(  3);

      // Deprecated entries are skipped, which leaves such a column at its current type.
      if (columns.containsKey(id.toLowerCase()) 
          && !StringUtils.equalsIgnoreCase(record.getValue("attributes_status"), "deprecated")) {
        ColumnSpec col = (ColumnSpec)columns.get(id.toLowerCase());
        col.dataType = mapDataType(record.getValue("attributes_dataType"));
      }
    }
    
  }

  /**
   * Returns null or empty input unchanged; otherwise XML-escapes the value and, when
   * escapeElements is set, backslash-escapes backslashes and square brackets.
   */
  private String escapeValue(String value, boolean escapeElements) {
    if (StringUtils.isNullOrEmpty(value)) return value;
    
    String escaped = StringUtils.escapeXml(value);
    
    if (escapeElements) {
      // escape backslashes and square brackets
      escaped = escaped.replace("\\", "\\\\");
      escaped = escaped.replace("[", "\\[");
      escaped = escaped.replace("]", "\\]");
    }
    
    return escaped;
  }
  
  /**
   * Compares canonical paths, so .. segments and links are resolved first. The appended separator
   * stops a sibling such as /data/ga2 from passing as inside /data/ga. An IOException is wrapped.
   */
  private static boolean isInsideFolder(String folder, String path) {
    try {
      String base = new File(folder).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      if (!base.endsWith(File.separator)) base = base + File.separator;
      return target.startsWith(base);
    } catch (IOException ioe) {
      throw new WrappedIOException(ioe);
    }
  }

  /**
   * Returns part idx of value split on '='; a value without '=' is returned whole for any idx.
   */
  private String splitPart(String value, int idx) {
    if(   StringUtils.containsText(value, "=", true)) {
      return (   StringUtils.splitText(value, "="))[idx];
    }
    else {
      return value;
    }
  }
  
  /**
   * Maps an API type name, ignoring case: CURRENCY, PERCENT, TYPE_CURRENCY and TYPE_FLOAT give
   * decimal; TYPE_INTEGER gives integer; TIME, TYPE_SECONDS and TYPE_MILLISECONDS give string;
   * null or empty gives string.
   */
  public static String mapDataType(String type) {
    
    String dest = type;
    if(StringUtils.isNullOrEmpty(type)){
      dest="String";
    }else if(StringUtils.equalsIgnoreCase(type, "CURRENCY")){
      dest="decimal";
    }else if(StringUtils.equalsIgnoreCase(type, "PERCENT")){
      dest="decimal";
    }else if(StringUtils.equalsIgnoreCase(type, "TIME")){
      dest="string";
    }
    else if(StringUtils.equalsIgnoreCase(type, "TYPE_CURRENCY")){
      dest="decimal";
    }else if(StringUtils.equalsIgnoreCase(type, "TYPE_FLOAT")){
      dest="decimal";
    }else if(StringUtils.equalsIgnoreCase(type, "TYPE_INTEGER")){
      dest="integer";
    }else if(StringUtils.equalsIgnoreCase(type, "TYPE_SECONDS")){
      dest="string";
    }else if(StringUtils.equalsIgnoreCase(type, "TYPE_MILLISECONDS")){
      dest="string";
    }

    // Lower-casing also applies to unmatched types passed through as given, so INTEGER becomes
    // integer and STRING becomes string.
    return dest.toLowerCase();
  }

  /*
  * Releases the output and connection of the request.
  * @param context RequestContext instance that describes state for this request
  * @exception ApiException thrown by an API in the event of an error
  */
  @Override
  public void close(RequestContext context) throws ApiException {
    StringUtils.releaseConnection(context.getOutput(), context.getConnection(), false);
  }

  // Records are read from the handler after parsing.
  @Override
  public void onRecords(ArrayList<ResultRecord> records) throws ApiException {
  }


}
