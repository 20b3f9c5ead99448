package com.brivitra.patientengagement.infectioncontrol.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Defines the CovidBarcodes model.
 */


public class CovidBarcodes implements Serializable
{

    /**
     * Each entry is the encoded bytes of one image, decoded by decodeBarcode.
     */
    @SerializedName("VaccineBarcodes")
    private List<byte[]> vaccineBarcodes;
    @SerializedName("TestResultsBarcodes")
    private List<byte[]> testResultsBarcodes;
    @SerializedName("LearnMoreLink")
    private ResourceLink learnMoreLink;

    /**
     * Decodes one barcode image. RGB_565 uses 2 bytes per pixel instead of 4, with no dithering
     * and no density scaling, so barcode pixels keep their exact size. A null array throws before
     * decoding is attempted.
     */
    public static Bitmap decodeBarcode(byte[] barcodeBytes)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;
        return BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length, options);
    }

    public ResourceLink getLearnMoreLink()
    {
        return this.learnMoreLink;
    }

    /**
     * Fetch the barcodes associated with the patient's covid status
     *
     * @param pContext             - The PatientContext to be fetched
     * @param includeVaccines      - Flag for including vaccine barcodes
     * @param vaccineHealthCardId  - The vaccine health card id to be included in return results
     * @param includeTestResults   - Flag for including test results barcodes
     * @param testResultHealthCard - The test result health card id to be included in return results
     */
    public static WebService<CovidBarcodes> fetchBarcodes(PatientContext pContext, boolean includeVaccines,
                                                          String vaccineHealthCardId, boolean includeTestResults,
                                                          String testResultHealthCard)
    {
        // The first true argument is fixed for every call; the raw cast returns the provider's
        // result as this type.
        return (WebService) InfectionControlWebServiceProvider.getInstance()
                .getCovidBarcode(pContext, true, includeVaccines, vaccineHealthCardId, includeTestResults, testResultHealthCard);
    }

    public List<byte[]> getTestResultsBarcodes()
    {
        return this.testResultsBarcodes;
    }

    public List<byte[]> getVaccineBarcodes()
    {
        return this.vaccineBarcodes;
    }


}
