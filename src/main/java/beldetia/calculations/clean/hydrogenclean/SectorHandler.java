/*
 * Chooses angles for hydrogens around an atom so they avoid angular ranges already marked as
 * occupied. Callers first report occupied ranges through invalidate, which fills the shared
 * invalidSectors set. getOptimalAngles then takes the gaps between those ranges inside the
 * requested range and sorts them by weighedSize, largest first. It appends the clipped occupied
 * ranges as a fallback, hands out hydrogens greedily to the sector with the most room, and spreads
 * each sector's hydrogens evenly across it.
 */
package beldetia.calculations.clean.hydrogenclean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class SectorHandler {
	private static final double TWO_PI = 2 * Math.PI;
	/**
	 * Per-hydrogen spacing threshold; once the best gap offers less than this,
	 * calcHydrogenCountInSectors falls back to the occupied ranges.
	 */
	private static final double MINIMAL_SECTOR_SIZE = 0.41887902047863906;
	private static final double EPSILON = 0.0001;
	
	Set<Sector> invalidSectors = new TreeSet<Sector>();
	
	public void invalidate(Sector sector) {
		// A start past its end means the range wraps through zero, so it is split in two: (5.5,
		// 0.5) is stored as (5.5, 2π) and (0, 0.5).
		if (sector.getStart() > sector.getEnd()) {
			invalidSectors.add(new Sector(sector.getStart(), TWO_PI));
			invalidSectors.add(new Sector(0., sector.getEnd()));
		} else {
			invalidSectors.add(sector);
		}
	}
	
	public double[] getOptimalAngles(int numberOfHydrogens)
	{
		return getOptimalAngles(numberOfHydrogens, 0, TWO_PI);
	}
	
	public double[] getOptimalAngles(int numberOfHydrogens, double minAngle, double maxAngle)
	{
		double[] angles = new double[numberOfHydrogens];
		List<Sector> sectors = new ArrayList<Sector>();
		Collections.addAll(sectors, findValidSectors(minAngle, maxAngle));

		boolean invalidSectorsAreUsed;
		int sectorCount;
		
		// With no free gap, the occupied ranges themselves become the sectors, and the flag is set
		// so the greedy step never tries to widen further.
		if (sectors.size() == 0) {
			sectors = convertInvalidSectorsToValid(minAngle, maxAngle);
			sectorCount = sectors.size();
			sortSectorsByWeighedSize(sectors);
			invalidSectorsAreUsed = true;
		}
		else {
			// Only the gaps are counted, and the occupied ranges are appended after sorting, so
			// they stay at the tail and are reached only when usableSectors is widened.
			sectorCount = sectors.size();
			sortSectorsByWeighedSize(sectors);
			sectors.addAll(convertInvalidSectorsToValid(minAngle, maxAngle));
			invalidSectorsAreUsed = false;
		}

		// With 2 hydrogens and 5 gaps, only the 2 largest gaps are considered at first.
		int usableSectors = Math.min(numberOfHydrogens, sectorCount);
		
		int[] hydrogenCountInSectors = new int[sectors.size()];
		int maximalUsedSectors = 0;
		
		// If no sector results at all, nothing is distributed and the returned angles stay zero.
		if (hydrogenCountInSectors.length > 0)
		{
			maximalUsedSectors = calcHydrogenCountInSectors(sectors,
					numberOfHydrogens, invalidSectorsAreUsed,
					usableSectors, hydrogenCountInSectors);
		}
		
		calcAnglesInUsedSectors(angles, sectors, hydrogenCountInSectors,
				maximalUsedSectors);
		
		return angles;
	}

	private void calcAnglesInUsedSectors(double[] angles, List<Sector> sectors,
			int[] hydrogenCountInSectors, int maximalUsedSectors) {
		int anglesCalculated = 0;
		
		for (int i = 0; i < maximalUsedSectors; i++)
		{
			final int hydrogenCount = hydrogenCountInSectors[i];
			final Sector sector = sectors.get(i);
			double start = sector.getStart();
			double size = sector.size();
			
			final double shrinkFactor = 1/3d;
			// Applies only to a sector of at least π that is not the full circle and holds exactly
			// two hydrogens: a sixth is trimmed from each end, so a sector (0, π) becomes (π/6,
			// 5π/6).
			if (Math.abs(size - TWO_PI) > EPSILON && size - Math.PI > -EPSILON && hydrogenCount == 2)
			{
				start += (size * shrinkFactor) * 0.5;
				size  *= (1 - shrinkFactor);
			}
			
			for (int j = 0; j < hydrogenCount; j++)
			{
				final double angleDiff;
				// if there are no invalid sectors, the hydrogens are placed on the sector boundary too
				if (invalidSectors.isEmpty())
				{
					// On a full circle with 3 hydrogens this gives 0, 2π/3 and 4π/3.
					angleDiff = 1. * j / hydrogenCount;
				}
				// otherwise the +1 keeps the first atom off the sector boundary
				else
				{
					angleDiff = 1. * (j+1) / (hydrogenCount + 1);
				}
				// Angles are written sector by sector, and the counts sum to numberOfHydrogens, so
				// the array is filled exactly.
				angles[anglesCalculated++] = start + size * angleDiff;
			}
		}
	}

	private static int calcHydrogenCountInSectors(List<Sector> sectors,
			int numberOfHydrogens, boolean invalidSectorsAreUsed,
			int usableSectors, int[] hydrogenCountInSectors) {
		int placed = 0;
		// Each pass places one hydrogen, except the pass that widens the usable range; that switch
		// happens at most once, so the loop ends.
		while (placed < numberOfHydrogens)
		{
			// Starting below zero makes sure some sector is picked even if every weighed size is
			// zero; ties keep the earlier, larger sector.
			double largestSpace = -1;
			int selectedSector = 0;
			
			for (int sectorIndex = 0; sectorIndex < usableSectors; sectorIndex++)
			{
				final int hydrogenCount = hydrogenCountInSectors[sectorIndex];
				// With k hydrogens already there, adding one more leaves k+2 gaps. For weighed
				// sizes 3 and 1, the first sector wins while 3/(k+2) > 1/2, i.e. for k = 0..3.
				final double space = sectors.get(sectorIndex).weighedSize() / (hydrogenCount + 2);
				if (space > largestSpace)
				{
					largestSpace = space;
					selectedSector = sectorIndex;
				}
			}
			
			// The first hydrogen in a sector is always accepted; only further crowding of a
			// too-small gap triggers the fallback, and that pass places nothing.
			if (largestSpace < MINIMAL_SECTOR_SIZE && hydrogenCountInSectors[selectedSector] > 0 && ! invalidSectorsAreUsed)
			{		
				// no sufficiently large valid sector is left,
				// so switch to using all sectors as usable space
				
				usableSectors = sectors.size();
				invalidSectorsAreUsed = true;
			}
			else
			{
				hydrogenCountInSectors[selectedSector]++;
				placed++;
			}
		}
		
		// Tells the caller how many leading sectors may hold hydrogens.
		return usableSectors;
	}

	private List<Sector> convertInvalidSectorsToValid(double minAngle, double maxAngle) {
		List<Sector> sectors = new ArrayList<Sector>();
		
		for (Sector invalid : invalidSectors)
		{
			// Keeps only occupied ranges that overlap the requested range and clips them to it.
			if (invalid.getEnd() > minAngle && invalid.getStart() < maxAngle)
			{
				double start = Math.max(minAngle, invalid.getStart());
				double end = Math.min(maxAngle, invalid.getEnd());
				
				sectors.add(new Sector(start, end));
			}
		}
		
		return sectors;
	}

	// sorted so that the first is the largest
	private static void sortSectorsByWeighedSize(List<Sector> sectors) {
		Collections.sort(sectors, new Comparator<Sector>() {

			@Override
			public int compare(Sector o1, Sector o2) {
				// Descending order, so the largest weighed size comes first.
				return (o1.weighedSize() == o2.weighedSize() ?
						0 :
						(o1.weighedSize() > o2.weighedSize() ?
								-1 :
								1)
						);
			}
		});
	}


	/**
	 * The set is a TreeSet, so the sweep visits the sectors in order; it tracks the farthest end
	 * covered so far, so overlapping occupied sectors merge.
	 */
	private Sector[] findValidSectors(double minAngle, double maxAngle) {
		if (invalidSectors.size() == 0)
		{
			// With nothing occupied, the whole requested range is one free sector.
			return new Sector[] { new Sector(minAngle, maxAngle) };
		}
		
		List<Sector> validSectors = new ArrayList<Sector>();
		// The sweep starts at minAngle, so no gap begins below the range.
		double maxEnd = minAngle;
		
		for (Sector invalidSector : invalidSectors) {
			// A gap exists only if the next occupied range starts beyond everything covered so far
			// and the covered end is still inside the range.
			if (invalidSector.getStart() > maxEnd && maxEnd < maxAngle)
			{
				validSectors.add(new Sector(maxEnd, Math.min(maxAngle, invalidSector.getStart())));
			}
			maxEnd = Math.max(maxEnd, invalidSector.getEnd());
		}		
		// Adds the tail gap between the last occupied end and maxAngle.
		if (maxEnd < maxAngle)
		{
			validSectors.add(new Sector(maxEnd, maxAngle));
		}
		
		return validSectors.toArray(new Sector[validSectors.size()]);
	}
}
