package beldetia.marvin.sketch.swing.modules.documentstyle;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.internal.converters.CCUnitToBLPConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToCmConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToInchConverter;
import beldetia.marvin.paint.internal.converters.CCUnitToPtConverter;
import beldetia.marvin.paint.internal.converters.UnitConverter;
import beldetia.marvin.sketch.swing.modules.documentstyle.swing.DocumentStyleSettingsUI;
import beldetia.marvin.sketch.swing.modules.documentstyle.swing.UICommandHandler;
import beldetia.struc.MDocument;

public class DocumentStyleSettings implements UICommandHandler{
	
	/**
	 * The units are offered to the UI in this order.
	 */
	private static final UnitConverter[] SUPPORTED_UNIT_CONVERTERS = new UnitConverter[]{CCUnitToPtConverter.getInstance(), CCUnitToCmConverter.getInstance(),  CCUnitToInchConverter.getInstance(),CCUnitToBLPConverter.getInstance()};
	
	public	interface ExitListener{
		public	void exit();
	}
	
	private	MDocument							document;
	private UserSettings 						appSettings;
	private DocumentStyleRepository 			repository;
	private DocumentStyleSettingsUI 			ui;
	
	private	ExitListener						exiter;

	/**
	 * Creates an instance with a new {@link DocumentStyleRepository}.
	 * @param document the {@link MDocument}  for that this settings will be applied
	 * @param settings an {@link UserSettings} instance that connects the 
	 * 					appropriate application settings parameters with this settings
	 */
	
	public	DocumentStyleSettings(MDocument document, UserSettings settings){
		this(document, settings, new DocumentStyleRepository());
	}
	
	/**
	 * Creates an instance of DocumentSettings for that specific {@link MDocument}
	 * @param document the {@link MDocument} instance for that this settings will be applied
	 * @param settings the application settings
	 * @param stylesRepository the repository of available document styles
	 */
	
	public	DocumentStyleSettings(MDocument document, UserSettings settings, DocumentStyleRepository stylesRepository){
		this.document = document;
		this.appSettings = settings;
		this.repository = stylesRepository;
	}
	
	/**
	 * Returns the UI that visually represents this settings, creating it on first use.
	 * @return the {@link DocumentStyleSettingsUI} instance of this settings
	 */
	
	public	DocumentStyleSettingsUI	getUI() 
	{
		// The UI is created once, and later calls return the same instance. Repository, model,
		// converters and handler are therefore set only on the first call.
		if (ui == null) 
		{
			ui = new DocumentStyleSettingsUI();
			ui.setStyleRepository(repository);
			ui.setStyleModel(createStyleModel());
			ui.setAvailableConverters(SUPPORTED_UNIT_CONVERTERS);
			ui.setUICommandHandler(this);
		}

		return ui;
	}
	
	public void	addExitListener(ExitListener exiter)
	{
		this.exiter = exiter;
	}
	
	/**
	 * Picks the style shown when the dialog opens. A remembered style name is kept only if the
	 * repository still has that style and its settings match the current application settings.
	 * Otherwise the name is cleared.
	 */
	private DocumentStyle createStyleModel()
	{
		if(!appSettings.getDocumentStyleName().isEmpty())
		{
			if(repository.getAvailableStyleNames().contains(appSettings.getDocumentStyleName()))
			{
				DocumentStyle style = new DocumentStyle(repository.getDocumentStyle(appSettings.getDocumentStyleName()));
				DocumentStyle realAppStyle = new DocumentStyle("", appSettings.asProperties("all"));
				if(style.containsSimilarSettings(realAppStyle))
				{
					return style;
				}
			}
			appSettings.setDocumentStyleName("");
		}
		
		// The current settings are shown as "Custom...". If a repository style has similar
		// settings, this style takes its name and built-in flag. When several styles match, the
		// last one wins.
		DocumentStyle style =  new DocumentStyle("Custom...",appSettings.asProperties("all")); 
		for(DocumentStyle s : repository.getAvailableStyleDefinitons())
		{
			if(style.containsSimilarSettings(s))
			{
				style.setName(s.getName());
				style.setBuiltInStyle(s.isBuiltInStyle());
			}
		}
				
		return style;
	}
	
	/**
	 * Copies only the bond, margin and atom font settings into the application settings. A
	 * "Custom..." style is stored as an empty style name.
	 */
	public void accept(DocumentStyle style, boolean eraseAtomSets) 
	{
		appSettings.setProperty("bondLength", style.getProperty("bondLength"));
		appSettings.setProperty("bondSpacing", style.getProperty("bondSpacing"));
		appSettings.setProperty("wireThickness", style.getProperty("wireThickness"));
		appSettings.setProperty("bondHashSpacing", style.getProperty("bondHashSpacing"));
		appSettings.setProperty("boldBondWidth", style.getProperty("boldBondWidth"));
		appSettings.setProperty("marginSize", style.getProperty("marginSize"));
		if(!style.getName().equals("Custom..."))
			appSettings.setDocumentStyleName(style.getName() , true);
		else appSettings.setDocumentStyleName("");
		
		appSettings.setProperty("atomFont", style.getProperty("atomFont"));
		appSettings.setProperty("atomsize", style.getProperty("atomsize"));
		// This changes the document itself, not just the settings.
		if(eraseAtomSets)
			document.removeColorsFromMolecules();
		// An exit listener must be added before accept or cancel is called.
		exiter.exit();
	}
	
	public void save(DocumentStyle style) 
	{
		repository.storeCustomStyle(ui.getStyleModel());
	}
	
	/**
	 * Clears the remembered style name and shows a copy of the repository's default style.
	 */
	public void restoreDefault() 
	{
		if(!appSettings.getDocumentStyleName().isEmpty())
		{
			if(repository.getAvailableStyleNames().contains(appSettings.getDocumentStyleName()))
				getUI().setStyleModel(new DocumentStyle(repository.getDocumentStyle(appSettings.getDocumentStyleName())));
			appSettings.setDocumentStyleName("");
		}
		getUI().setStyleModel(new DocumentStyle(repository.getDefaultStyle()));
	}

	public void cancel()
	{
		exiter.exit();
	}

}
