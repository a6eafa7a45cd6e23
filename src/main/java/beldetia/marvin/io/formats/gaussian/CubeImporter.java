/*
 * Registers the "cube" format with an importer that adds nothing to the XYZ importer's behavior.
 * Its self-typed Builder only overrides build, so build yields a CubeImporter, and the private
 * Builder2 closes the type parameter by returning itself from self().
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.Format;
import beldetia.marvin.io.formats.xyz.XYZImporter;

@Format(name = "cube")
public class CubeImporter extends XYZImporter
{
	
	public static abstract class Builder<T extends Builder<T>> extends XYZImporter.Builder<T> {
		
		@Override
		public CubeImporter build() {
			return new CubeImporter(this);
		}
		
	}
	
	
	private static class Builder2 extends Builder<Builder2> {
		
		@Override
		public Builder2 self() {
			return this;
		}
		
	}
	
	public static Builder<?> builder() {
		return new Builder2();
	}
	
	/**
	 * The no-argument constructor takes the builder's inherited default settings.
	 */
	public CubeImporter() {
		this(builder());
	}
	
	protected CubeImporter(Builder builder) {
		super(builder);
	}
	
	
	
}
