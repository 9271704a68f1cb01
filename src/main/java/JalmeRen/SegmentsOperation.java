package JalmeRen;

public class SegmentsOperation implements OperationHandler {
    public SegmentsOperation() {
    }

    @Override
    public String getName() {
        return "SegmentsOperation";
    }

    @Override
    public void open(RequestContext context) throws ApiException {
        throw new UnsupportedOperationException();
    }
}
