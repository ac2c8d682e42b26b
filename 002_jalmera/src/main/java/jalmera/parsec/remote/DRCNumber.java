package jalmera.parsec.remote;

public class DRCNumber {

    // Keeps the number's original JSON text, so no precision
    // is lost when it is written out again.

    String string;

    /**
     * The text is stored as given; it is not checked to be a number.
     */
    public DRCNumber(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return this.string;
    }

}
