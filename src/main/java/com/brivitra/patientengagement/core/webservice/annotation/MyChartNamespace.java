/*
 * Maps each namespace constant to a suffix string read through getNameSpaceSuffix; each year
 * constant's suffix is an underscore followed by its year, so Namespace_2015 gives "_2015", while
 * None carries no year.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

public enum MyChartNamespace {
    None(""),
    Namespace_2011("_2011"),
    Namespace_2012("_2012"),
    Namespace_2013("_2013"),
    Namespace_2014("_2014"),
    Namespace_2015("_2015"),
    Namespace_2016("_2016"),
    Namespace_2017("_2017"),
    Namespace_2018("_2018"),
    Namespace_2019("_2019"),
    Namespace_2020("_2020"),
    Namespace_2021("_2021");

    private final String _nameSpaceSuffix;

    MyChartNamespace(String suffix) {
        _nameSpaceSuffix = suffix;
    }

    public String getNameSpaceSuffix () {
        return _nameSpaceSuffix;
    }
}
