package JalmeRen;

/** Takes the token of the next page an operation can fetch; the script's call then runs it again for that page. */
public interface PageProvider {
    /**
     * Only records the token; the page is fetched when the script calls the operation again.
     */
    void setNextPage(String token) throws ApiException;
}
