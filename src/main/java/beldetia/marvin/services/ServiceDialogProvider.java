package beldetia.marvin.services;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Component;
import java.awt.Dialog;

/**
 * Interface for components that contain dialog creation methods
 */
@PublicAPI
public interface ServiceDialogProvider
{

    /**
     * Creates a dialog for a particular service descriptor.
     *
     * @param parent the parent UI component
     *
     * @param sd the service descriptor for which the dialog is to be constructed
     *
     * @return the service dialog
     */
    public Dialog getDialog(Component parent,  ServiceDescriptor sd);


}
