/*
 * Serializable holder of a double value and a section number. The section number defaults to 0
 * unless it is passed to the constructor or set later. Only the section number can change after
 * construction.
 */
package velox.api.layer1.simplified;

import java.io.Serializable;

class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    private double value;

    private int sectionNumber;

    public Point() {

    }

    public Point(double value) {
        this.value = value;
    }

    public Point(double value, int sectionNumber) {
        this.value = value;
        this.sectionNumber = sectionNumber;
    }

    public double getValue() {
        return value;
    }

    public int getSectionNumber() {
        return sectionNumber;
    }

    public void setSectionNumber(int sectionNumber) {
        this.sectionNumber = sectionNumber;
    }

    @Override
    public String toString() {
        return "Point [value=" + value + ", sectionNumber=" + sectionNumber + "]";
    }

}
