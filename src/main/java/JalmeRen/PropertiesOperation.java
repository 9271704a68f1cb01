package JalmeRen;

public class PropertiesOperation implements OperationHandler {
    public PropertiesOperation() {
    }

    @Override
    public String getName() {
        return "PropertiesOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
