package kr.co.belvano.web2app.wizard;

/*
 * Interface for things that provide page info.
 */
public interface PageSource {
    /**
     * Pages are indexed by position, and getPageType gives a type code for each one.
     */
    public int getPageCount();
    public int getPageType(int position);
}
