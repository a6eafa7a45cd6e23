/*
 * Public entry point that builds its own DocumentStyleRepository, which loads built-in and custom
 * styles on construction. It exposes the style names and each style's image export parameters.
 */
package beldetia.marvin.sketch.swing.modules.documentstyle;

import com.beldetia.common.annotations.PublicAPI;

import java.util.List;

@PublicAPI
public class DocumentStyleAPI {
	
	private final DocumentStyleRepository repository;
	
	public DocumentStyleAPI() {
		this.repository = new DocumentStyleRepository();
	}

	public List<String> getAvailableStyles() {
		return repository.getAvailableStyleNames();
	}
	
	/**
	 * getDocumentStyle matches the name case-insensitively and returns null for an unknown name,
	 * so this call then throws NullPointerException.
	 */
	public String getImageExportParameterStringForStyle(String styleName) {
		return repository.getDocumentStyle(styleName).getImageExportParameterString();
	}

}
