package ai.ixritra.api.ixritra;

/**
 * Gives read access to the values set on PIxritraEngine: selection, sweet spots, page mode, page
 * counts and presentation.
 */
public interface PIxritraEngineParameters {

    PIxritraEngine.PSelectionMode getSelectionMode();
    int getSweetSpot();
    int getMaximumSweetSpot();
    int getMinimumSweetSpot();
    PIxritraEngine.PPageMode getPageMode();
    int getMaximumPageCount();
    int getMinimumPageCount();
    PIxritraEngine.PPresentationMode getPresentationMode();

}
