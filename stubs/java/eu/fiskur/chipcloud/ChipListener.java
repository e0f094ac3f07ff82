// Stand-in for ChipCloud's listener: told the index of each chip picked or unpicked.
package eu.fiskur.chipcloud;

public interface ChipListener {
    void chipSelected(int index);

    void chipDeselected(int index);
}
