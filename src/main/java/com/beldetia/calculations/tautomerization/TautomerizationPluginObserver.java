package com.beldetia.calculations.tautomerization;

import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * This interface is intended for descendants of {@code TautomerizationPlugin} to log the order of facade method calls for test purposes.
 * The observer is notified about the calls of the different facade methods of a {@code TautomerizationPlugin} object.
 */
public interface TautomerizationPluginObserver {

    /**
     * A proposed interface for observers to handle of events when a plugin instance is being constructed.
     */
    void constructor();

    /**
     * A proposed interface for observers to handle of events when a plugin instance gets properties.
     */
    void setParameters(Properties params);

    /**
     * A proposed interface for observers to handle of events when a plugin instance gets a parameter.
     */
    void setParam(TautomerizationParameters param, Object value);

    /**
     * A proposed interface for observers to handle of events when a plugin gets an input molecule.
     */
    void setMolecule(Molecule mol, boolean submits, boolean fivemembered, boolean sixmembered);

    /**
     * A proposed interface for observers to handle of events when a plugin processes an input molecule.
     */
    void setInputMolecule(Molecule mol);

    /**
     * A proposed interface for observers to handle of events before calling standardize method of an input molecule.
     */
    void standardizeBefore(Molecule mol);

    /**
     * A proposed interface for observers to handle of events after calling standardize method of an input molecule.
     */
    void standardizeAfter(Molecule mol);

    /**
     * A proposed interface for observers to handle of events when a plugin processes an input molecule.
     */
    void setRawInputMolecule(Molecule mol);

    /**
     * A proposed interface for observers to handle of events when a plugin starts calculations.
     */
    void run();

    /**
     * A proposed interface for observers to handle of events of any object returned to queries about input values or calculation results.
     */
    void getResult(TautomerizationResults result, Object value);

}
