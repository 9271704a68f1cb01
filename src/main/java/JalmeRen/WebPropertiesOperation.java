package JalmeRen;

public class WebPropertiesOperation implements OperationHandler {
    public WebPropertiesOperation() {
    }

    @Override
    public String getName() {
        return "WebPropertiesOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
