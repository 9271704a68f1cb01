package JalmeRen;

public class MetadataOperation implements OperationHandler {
    public MetadataOperation() {
    }

    @Override
    public String getName() {
        return "MetadataOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
