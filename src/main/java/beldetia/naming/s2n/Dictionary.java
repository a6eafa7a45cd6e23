/*
 * Holds a table of ring-system query structures and gives a name to a match against any of them.
 * Each query is read from a CXSMILES string whose |$...$| block labels every atom, in SMILES
 * order, with its locant. A caller passes getName the matched molecule and a mapping whose entry i
 * is the matched atom index for query atom i. Most entries return a fixed name; overridden ones
 * choose a name from the element at one mapped position, or return null after checking bond types.
 * The constructor sorts the whole table once with dictionaryOrder, and getStructures hands out
 * that sorted array.
 */
package beldetia.naming.s2n;

import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.util.Arrays;

/**
 * Owns both the query table and the importer that parses it, so each instance parses every entry
 * once, when it is created.
 */
class Dictionary {

    /**
     * Field initializers run in textual order, so this importer must stay declared above
     * structures. Every Structure constructor reads it through the enclosing instance and would
     * find it still null otherwise. This one importer is reused for every entry.
     */
    private final CxsmilesImport smiImporter = new CxsmilesImport();

    /**
     * Inner, non-static class so that its constructors can reach the enclosing dictionary's
     * importer; anonymous subclasses in the table override getName to compute the name from the
     * match.
     */
    class Structure {
        /**
         * Null for entries built with the one-argument constructor.
         */
        String name;
        /**
         * Filled by the constructor; the constructor's sort compares these molecules through
         * dictionaryOrder.
         */
        Molecule query;
        /**
         * The one- and two-argument constructors leave this true; only the three-argument form can
         * set it false, as the saturated ring entries do.
         */
        boolean ignoreBondType;
        /**
         * False unless notSaturated() is called on the entry.
         */
        boolean notSaturated;
        /**
         * Stays null until the first getStaticQuery call, which builds it; later calls reuse it.
         */
        StaticMolecule sQuery;

        /**
         * Delegates with ignoreBondType set to true.
         */
        Structure(String name, String query) {
            this(name, query, true);
        }

        /**
         * Parses the SMILES into a fresh Molecule immediately, so a malformed query string makes
         * the Dictionary itself fail to construct, with the IOException wrapped in an unchecked
         * RuntimeException.
         */
        Structure(String name, String query, boolean ignoreBondType) {
            this.name = name;
            this.query = new Molecule();
            this.ignoreBondType = ignoreBondType;
            try {
                smiImporter.readMol(query, this.query);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Nameless entry: name, and so toString, stay null, and such an entry produces names only
         * through an overriding getName.
         */
        Structure(String query) {
            this(null, query);
        }

        /**
         * Returns this so the flag can be set inline inside the table's array initializer, as the
         * pyridazine entry does.
         */
        Structure notSaturated() {
            notSaturated = true;
            return this;
        }

        /** Name for a match; overridden where it depends on the matched atoms or bonds. */
        String getName(Molecule matched, int[] mapping) {
            // The base version ignores both arguments; a null from an override means this entry
            // gives the match no name.
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Returns the parsed query object itself, the same one getStaticQuery builds from.
         */
        public Molecule getQuery() {
            return query;
        }

        /**
         * Synchronized so that concurrent first calls build only one StaticMolecule; each later
         * call returns that same instance.
         */
        public synchronized StaticMolecule getStaticQuery() {
            if (sQuery == null) {
                sQuery = new StaticMolecule(query);
            }
            return sQuery;
        }
    }

    /**
     * The listed order is only the starting order. The constructor re-sorts this array in place,
     * and because Arrays.sort on objects is stable, entries that dictionaryOrder ranks equal keep
     * the relative order they are listed in.
     */
    Structure[] structures = new Structure[] {

            new Structure("benzene", "c1ccccc1") {
                // Walks the six mapped ring atoms in query order and scores each bond: type 2 or 3
                // adds two, type 4 adds one, and any other type adds nothing. It returns null as
                // soon as two bonds met in a row share a type other than 4. The name is given only
                // when the total is exactly 6. Example: types 1,2,1,2,1,2 score 2+2+2 = 6 and
                // pass, while types 1,1,... stop at the second bond.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    // -1 matches no bond type, so the first bond can never fail the repeat check.
                    int prevbondType = -1;
                    int bcount = 0;
                    // Seeding prev with the last mapped atom makes the first iteration read the
                    // ring-closure bond, from the last atom to the first, so all six ring bonds
                    // are visited.
                    MolAtom prev = matched.getAtom(mapping[mapping.length-1]);
                    for (int i = 0; i < mapping.length; i++) {
                        MolAtom a = matched.getAtom(mapping[i]);
                        MolBond b = a.getBondTo(prev);
                        prev = a;
                        int bt = b.getType();
                        switch (bt) {
                            case 2:
                            case 3:
                                bcount += 2;
                                break;
                            case 4:
                                bcount++;
                                break;
                        }
                        // Only bonds met one after another in this loop are compared; type 4 may
                        // repeat freely, so a ring of six type-4 bonds is not rejected here.
                        if (bt == prevbondType && bt != 4) return null;
                        prevbondType = bt;
                    }
                    // Example: types 2,1,4,4,4,4 pass the repeat check and score 2+1+1+1+1 = 6, so
                    // they get the name; types 1,2,1,2,1,4 score 2+2+1 = 5 and return null.
                    if (bcount == 6) return name;
                    return null;
                }
            },

            new Structure("pyridazine", "n1ncccc1 |$1;2;3;4;5;6$|").notSaturated(),
            new Structure("pyrimidine", "n1cnccc1 |$1;2;3;4;5;6$|").notSaturated(),

            new Structure("imidazolidine", "N1CNCC1 |$1;2;3;4;5$|", false),
            new Structure("imidazole", "n1cncc1 |$1;2;3;4;5$|").notSaturated(),
            new Structure("piperazine", "C1CNCCN1 |$3;2;1;6;5;4$|", false),
            new Structure("pyrazine", "c1cnccn1 |$3;2;1;6;5;4$|").notSaturated(),
            new Structure("pyrazolidine", "N1NCCC1 |$1;2;3;4;5$|", false),
            new Structure("pyrazole", "n1nccc1 |$1;2;3;4;5$|").notSaturated(),

            new Structure("morpholine", "O1CCNCC1 |$1;2;3;4;5;6$|", false),
            new Structure("thiomorpholine", "S1CCNCC1 |$1;2;3;4;5;6$|", false),
            new Structure("selenomorpholine", "[Se]1CCNCC1 |$1;2;3;4;5;6$|", false),
            new Structure("telluromorpholine", "[Te]1CCNCC1 |$1;2;3;4;5;6$|", false),


            new Structure("adamantane", "C1C2CC3CC1CC(C2)C3 |$9;5;4;3;2;1;8;7;6;10$|"),
            new Structure("ovalene", "c1cc2ccc3cc4ccc5ccc6ccc7cc8ccc1c9c2c3c%10c4c5c6c7c%10c89 |$11;10;9a;9;8;7a;7;6a;6;5;4a;4;3;2a;2;1;14a;14;13a;13;12;11a;11a^1;9a^1;7a^1;6a^2;6a^1;4a^1;2a^1;14a^1;13a^2;13a^1$|"),
            new Structure("pyranthrene", "c1ccc2c(c1)cc3ccc4cc5c6ccccc6cc7ccc8cc2c3c4c8c57 |$10;11;12;12a;8a;9;8;7a;7;6;5a;5;4b;4a;4;3;2;1;16a;16;15a;15;14;13a;13;12b;7a^1;5a^1;13a^1;4b^1$|"),
            new Structure("coronene", "c1cc2ccc3ccc4ccc5ccc6ccc1c7c2c3c4c5c67 |$12;11;10a;10;9;8a;8;7;6a;6;5;4a;4;3;2a;2;1;12a;12a^1;10a^1;8a^1;6a^1;4a^1;2a^1$|"),
            new Structure("rubicene", "c1ccc2c(c1)c3cccc4c5c6ccccc6c7cccc(c2c34)c57 |$12;13;14;14a;10b;11;10a;10;9;8;7c;7b;7a;7;6;5;4;3b;3a;3;2;1;14c;14b;7c^1;3a^1$|"),
            new Structure("perylene", "c1cc2cccc3c4cccc5cccc(c(c1)c23)c45 |$5;4;3a;3;2;1;12b;12a;12;11;10;9a;9;8;7;6b;6a;6;3a^1;6b^1$|"),
            new Structure("picene", "c1ccc2c(c1)ccc3c2ccc4c5ccccc5ccc34 |$10;11;12;12a;8a;9;8;7;6b;12b;13;14;14a;14b;1;2;3;4;4a;5;6;6a$|"),
            new Structure("pleiadene", "c1ccc2cc3cccc4cccc(cc2c1)c34 |$10;9;8;7a;7;6a;6;5;4;3a;3;2;1;12a;12;11a;11;3a^1$|"),
            new Structure("chrysene", "c1ccc2c(c1)ccc3c4ccccc4ccc23 |$8;9;10;10a;6a;7;6;5;4b;4a;4;3;2;1;12a;12;11;10b$|"),
            new Structure("pyrene", "c1cc2ccc3cccc4ccc(c1)c2c34 |$2;1;10a;10;9;8a;8;7;6;5a;5;4;3a;3;3a^1;5a^1$|"),
            new Structure("fluoranthene", "c1ccc2c(c1)c3cccc4cccc2c34 |$8;9;10;10a;6b;7;6a;6;5;4;3a;3;2;1;10b;3a^1$|"),
            new Structure("anthracene", "c1ccc2cc3ccccc3cc2c1 |$7;6;5;10a;10;4a;4;3;2;1;9a;9;8a;8$|"),
            new Structure("phenanthrene", "c1ccc2c(c1)ccc3ccccc23 |$7;6;5;4b;8a;8;9;10;10a;1;2;3;4;4a$|"),
            new Structure("phenalene", "c1ccc2cccc3cccc1c23 |$1;2;3;3a;4;5;6;6a;7;8;9;9a;3a^1$|"),
            new Structure("fluorene", "c1c2ccccc2c3ccccc13 |$9;8a;8;7;6;5;4b;4a;4;3;2;1;9a$|"),
            new Structure("s-indacene", "c1cc2cc3cccc3cc2c1 |$2;3;3a;4;4a;5;6;7;7a;8;8a;1$|"),
            new Structure("as-indacene", "c1cc2ccc3cccc3c2c1 |$2;3;3a;4;5;5a;6;7;8;8a;8b;1$|"),
            new Structure("azulene", "c1cc2cccccc2c1 |$2;1;8a;8;7;6;5;4;3a;3$|"),
            new Structure("naphthalene", "c1ccc2ccccc2c1 |$7;6;5;4a;4;3;2;1;8a;8$|"),
            new Structure("indene", "c1cc2ccccc2c1 |$2;3;3a;4;5;6;7;7a;1$|"),
            new Structure("acenaphthylene", "c1cc2cccc3cccc1c23 |$1;2;2a;3;4;5;5a;6;7;8;8a;2b$|"),
            new Structure("aceanthrylene", "c1cc2c3c1cccc3cc4ccccc24 |$2;1;10b;2a^1;2a;3;4;5;5a;6;6a;7;8;9;10;10a$|"),
            new Structure("acephenanthrylene", "c1cc2cc3ccccc3c4cccc1c24 |$4;5;5a;6;6a;7;8;9;10;10a;10b;1;2;3;3a;3a^1$|"),

            new Structure("1,7-phenanthroline", "c1cnc2c(c1)ccc3ncccc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
            new Structure("1,8-phenanthroline", "c1cnc2c(c1)ccc3cnccc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
            new Structure("1,9-phenanthroline", "c1cnc2c(c1)ccc3ccncc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
            new Structure("1,10-phenanthroline", "c1cnc2c(c1)ccc3cccnc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
            new Structure("2,7-phenanthroline", "c1cnc2ccc3ccncc3c2c1 |$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
            new Structure("2,8-phenanthroline", "c1cc2ccc3cnccc3c2cn1 |$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"),
            new Structure("2,9-phenanthroline", "c1cc2ccc3ccncc3c2cn1 |$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"),
            new Structure("3,7-phenanthroline", "c1cnc2ccc3cnccc3c2c1 |$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
            new Structure("3,8-phenanthroline", "c1cc2c(ccc3cnccC23)cn1 |$2;1;10b;4a;5;6;6a;7;8;9;10;10a;4;3$|"),
            new Structure("4,7-phenanthroline", "c1cnc2ccc3ncccc3c2c1 |$2;3;4;4a;5;6;6a;7;8;9;10;10a;10b;1$|"),

            new Structure("perimidine", "c1cc2cccc3ncnc(c1)c23 |$5;6;6a;7;8;9;9a;1;2;3;3a;4;3a^1$|"),


            new Structure("c1ccc2[n,as,p]c3ccccc3cc2c1 |$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|") {
                // The [n,as,p] atom is SMILES atom 4, labelled locant 10. The atomic number of the
                // matched atom at mapping[4] picks one of three names (7 nitrogen, 15 phosphorus,
                // 33 arsenic), and any other element throws UnexpectedFailure.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[4]).getAtno();
                    switch (atno) {
                        case 7:
                            return "acridine";
                        case 15:
                            return "acridophosphine";
                        case 33:
                            return "acridarsine";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },

            new Structure("c1ccc2c(c1)c[n,as,p]c3ccccc23 |$8;9;10;10a;6a;7;6;5;4a;4;3;2;1;10b$|") {
                // Same scheme as the entry above, but the variable atom is SMILES atom 7, labelled
                // locant 5.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[7]).getAtno();
                    switch (atno) {
                        case 7:
                            return "phenanthridine";
                        case 15:
                            return "phosphanthridine";
                        case 33:
                            return "arsanthridine";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("carbazole", "c1ccc2c(c1)nc3ccccc23 |$2;3;4;4a;9a;1;9;8a;8;7;6;5;4b$|"),

            new Structure("pteridine", "c1cnc2ncncc2n1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
            new Structure("cinnoline", "c1ccc2nnccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
            new Structure("quinazoline", "c1ccc2ncncc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
            new Structure("quinoxaline", "c1ccc2nccnc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
            new Structure("1,5-naphthyridine", "c1cnc2cccnc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
            new Structure("1,6-naphthyridine", "c1cnc2ccncc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
            new Structure("1,7-naphthyridine", "c1cnc2cnccc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
            new Structure("1,8-naphthyridine", "c1cnc2ncccc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
            new Structure("2,6-naphthyridine", "c1cc2cnccc2cn1 |$3;4;4a;5;6;7;8;8a;1;2$|"),
            new Structure("2,7-naphthyridine", "c1cc2ccncc2cn1 |$3;4;4a;5;6;7;8;8a;1;2$|"),
            new Structure("phthalazine", "c1ccc2cnncc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),

            new Structure("c1ccc2[n,as,p]cccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|") {
                // The variable atom is SMILES atom 4, labelled locant 1; atomic number 7, 15 or 33
                // selects the name, and anything else throws.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[4]).getAtno();
                    switch (atno) {
                        case 7:
                            return "quinoline";
                        case 15:
                            return "phosphinoline";
                        case 33:
                            return "arsinoline";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("c1ccc2c[n,as,p]ccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|") {
                // The variable atom is SMILES atom 5, labelled locant 2; atomic number 7, 15 or 33
                // selects the name.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[5]).getAtno();
                    switch (atno) {
                        case 7:
                            return "isoquinoline";
                        case 15:
                            return "isophosphinoline";
                        case 33:
                            return "isoarsinoline";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("c1cc[n,as,p]2ccccc2c1 |$2;3;4;5;6;7;8;9;9a;1$|") {
                // The variable atom is SMILES atom 3, labelled locant 5. Unlike its neighbours,
                // the failure message here also carries the element name from PeriodicSystem.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[3]).getAtno();
                    switch (atno) {
                        case 7:
                            return "quinolizine";
                        case 15:
                            return "phosphinolizine";
                        case 33:
                            return "arsinolizine";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case: " + PeriodicSystem.getName(atno));
                    }
                }
            },

            new Structure("purine", "c1nc2cncnc2n1 |$8;7;5;6;1;2;3;4;9$|"),
            new Structure("indazole", "n1ncc2ccccc12 |$1;2;3;3a;4;5;6;7;7a$|"),

            new Structure("c1cc2ccccc2[n,as,p]1 |$2;3;3a;4;5;6;7;7a;1$|") {
                // The variable atom is SMILES atom 8, labelled locant 1, the five-membered ring's
                // heteroatom.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[8]).getAtno();
                    switch (atno) {
                        case 7:
                            return "indole";
                        case 15:
                            return "phosphindole";
                        case 33:
                            return "arsindole";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("c1[n,as,p]cc2ccccc12 |$3;2;1;7a;7;6;5;4;3a$|") {
                // The variable atom is SMILES atom 1, labelled locant 2.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[1]).getAtno();
                    switch (atno) {
                        case 7:
                            return "isoindole";
                        case 15:
                            return "isophosphindole";
                        case 33:
                            return "isoarsindole";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("c1cc2cccc[n,as,p]2c1 |$2;1;8a;8;7;6;5;4;3$|") {
                // The variable atom is SMILES atom 7, labelled locant 4, the atom shared by both
                // rings.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[7]).getAtno();
                    switch (atno) {
                        case 7:
                            return "indolizine";
                        case 15:
                            return "phosphindolizine";
                        case 33:
                            return "arsindolizine";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("pyrrolizine", "c1cc2cccn2c1 |$2;1;7a;7;6;5;4;3$|"),

            new Structure("xanthene", "c1ccc2oc3ccccc3cc2c1 |$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|"),
            new Structure("thioxanthene", "c1c2ccccc2sc3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
            new Structure("selenoxanthene", "c1c2ccccc2[Se]c3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
            new Structure("telluroxanthene", "c1c2ccccc2[Te]c3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),


            new Structure("C1[O,S,Se,Te]c2ccccc2CC1 |$2;1;8a;8;7;6;5;4a;4;3$|") {
                // mapping[0], mapping[9] and mapping[8] are the query atoms labelled 2, 3 and 4.
                // When both the 2–3 and 3–4 bonds of the match are type 1, the match is rejected
                // with null. Otherwise the element at mapping[1], locant 1, picks a name: 8
                // oxygen, 16 sulfur, 34 selenium or 52 tellurium.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    MolAtom atom2 = matched.getAtom(mapping[0]),
                            atom3 = matched.getAtom(mapping[9]),
                            atom4 = matched.getAtom(mapping[8]);

                    MolBond b1 = atom2.getBondTo(atom3),
                            b2 = atom3.getBondTo(atom4);

                    // Example: bonds of types 1 and 2 pass this check, while types 1 and 1 return
                    // null.
                    if (b1.getType() == 1 && b2.getType() == 1) {
                        return null;
                    }

                    switch (matched.getAtom(mapping[1]).getAtno()) {
                        case 8:
                            return "chromene";
                        case 16:
                            return "thiochromene";
                        case 34:
                            return "selenochromene";
                        case 52:
                            return "tellurochromene";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("C1[O,S,Se,Te]C=Cc2ccccc12 |$1;2;3;4;4a;5;6;7;8;8a$|") {
                // mapping[2], mapping[3] and mapping[4] are the query atoms labelled 3, 4 and 4a.
                // A match whose 3–4 and 4–4a bonds are both type 1 is rejected with null;
                // otherwise the chalcogen at mapping[1], locant 2, selects the name.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    MolAtom atom3 = matched.getAtom(mapping[2]),
                            atom4 = matched.getAtom(mapping[3]),
                            atom4a = matched.getAtom(mapping[4]);

                    MolBond b34 = atom3.getBondTo(atom4), b44a = atom4.getBondTo(atom4a);

                    if (b34.getType() == 1 && b44a.getType() == 1) {
                        return null;
                    }

                    switch (matched.getAtom(mapping[1]).getAtno()) {
                        case 8:
                            return "isochromene";
                        case 16:
                            return "isothiochromene";
                        case 34:
                            return "isoselenochromene";
                        case 52:
                            return "isotellurochromene";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },

            new Structure("c1ccc2[N,O,S,Se,Te,P,As,Si,B]c3ccccc3[N,O,S,Se,Te,P,As,Si,B]c2c1 |$2;3;4;4a;5;5a;6;7;8;9;9a;10;10a;1$|") {
                // mapping[4] and mapping[11] are the two bridging atoms, labelled 5 and 10, and
                // each may be any of nine elements. A name is returned only when both are the same
                // element. A mixed pair, such as nitrogen with oxygen, therefore yields null
                // rather than reaching the exception.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno1 = matched.getAtom(mapping[4]).getAtno();
                    int atno2 = matched.getAtom(mapping[11]).getAtno();

                    if (atno1 != atno2) return null;
                    switch (atno1) {
                        case 5:
                            return "boranthrene";
                        case 7:
                            return "phenazine";
                        case 8:
                            return "oxanthrene";
                        case 14:
                            return "silanthrene";
                        case 15:
                            return "phosphanthrene";
                        case 16:
                            return "thianthrene";
                        case 33:
                            return "arsanthrene";
                        case 34:
                            return "selenanthrene";
                        case 52:
                            return "telluranthrene";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("n1c2ccccc2[O,S,Se,Te]c3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|") {
                // The ring nitrogen is fixed at locant 10; the chalcogen at SMILES atom 7, locant
                // 5, selects the name.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[7]).getAtno();
                    switch (atno) {
                        case 8:
                            return "phenoxazine";
                        case 16:
                            return "phenothiazine";
                        case 34:
                            return "phenoselenazine";
                        case 52:
                            return "phenotellurazine";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("n1c2ccccc2[P,As]c3ccccc13 |$5;4a;4;3;2;1;10a;10;9a;9;8;7;6;5a$|") {
                // Here the variable atom at SMILES atom 7 is labelled locant 10, and the query
                // offers only phosphorus or arsenic for it.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[7]).getAtno();
                    switch (atno) {
                        case 15:
                            return "phenophosphazinine";
                        case 33:
                            return "phenarsazinine";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },
            new Structure("[S,Se,Te,P,As,Sb]1~c2ccccc2Oc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|") {
                // The variable atom is the first SMILES atom, locant 10, opposite the fixed
                // oxygen; six atomic numbers map to names, and any other element throws.
                @Override
                String getName(Molecule matched, int[] mapping) {
                    int atno = matched.getAtom(mapping[0]).getAtno();
                    switch (atno) {
                        case 15:
                            return "phenoxaphosphinine";
                        case 16:
                            return "phenoxathiine";
                        case 33:
                            return "phenoxarsinine";
                        case 34:
                            return "phenoxaselenine";
                        case 51:
                            return "phenoxastibinine";
                        case 52:
                            return "phenoxatellurine";
                        default:
                            throw new S2NRuntimeException.UnexpectedFailure("Unhandled case");
                    }
                }
            },

            new Structure("phenothiarsinine", "[As]1~c2ccccc2Sc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|"),
            new Structure("phenomercurazine", "c1ccc2[hg]c3ccccc3nc2c1 |$3;2;1;10a;10;9a;9;8;7;6;5a;5;4a;4$|"),


            new Structure("adamantane", "C1C2CC3CC1CC(C2)C3 |$2;3;4;5;9;1;8;7;10;6$|"),
            new Structure("cubane", "C12C3C4C1C5C2C3C45 |$1;2;3;4;7;6;5;8$|"),
            new Structure("prismane", "C12C3C1C4C2C34 |$1;2;6;5;4;3$|")
    };

    /**
     * Sorts the table in place, once, so each Dictionary hands out its entries in dictionaryOrder.
     * If any comparison throws, the sort aborts and construction fails.
     */
    Dictionary() {
        Arrays.sort(structures, (s1, s2) -> {
            try {
                return dictionaryOrder(s1.query, s2.query);
            } catch (RuntimeException e) {
                // The rethrown exception names both entries and prints their dictionary SMILES, so
                // the pair that broke the comparison can be found; nameless entries print as null.
                throw new RuntimeException(String.format("Exception when comparing:\n%s\t%s\n%s\t%s"
                        , s1.name, Util.getDictionarySmiles(s1.query), s2.name, Util.getDictionarySmiles(s2.query)), e);
            }
        });
    }

    /**
     * Returns the field itself, not a copy, so a caller that reorders or replaces elements changes
     * the order for every later user of this dictionary.
     */
    public Structure[] getStructures() {
        return structures;
    }

    /**
     * Applies the criteria in turn, and the first nonzero result decides. First comes
     * compareCyclic1 with its flag set to true, then compareCyclic2 with its sign flipped so that
     * its ordering is reversed, then fusedCriteria. A zero result ranks the queries equal, and the
     * stable sort in the constructor then keeps their table order.
     */
    public static int dictionaryOrder(Molecule m1, Molecule m2) {
        int diff = ParentFinder.compareCyclic1(m1, m2, true);
        if (diff != 0) return diff;
        diff = -ParentFinder.compareCyclic2(m1, m2);
        if (diff != 0) return diff;
        diff = fusedCriteria(m1, m2);
        return diff;

    }

    /**
     * Returns 0 for any input, so ties left by the earlier criteria stand.
     */
    private static int fusedCriteria(Molecule m1, Molecule m2) {
        return 0;
    }

    /**
     * Builds a per-atom locant array from the alias labels that the CXSMILES |$...$| block
     * attached, then passes it to HeteroAnalyser with null as the third argument.
     */
    private static HeteroAnalyser.HeteroAtom[] getHA(Molecule m) {
        int[] numbering = new int[m.getAtomCount()];
        // Counts down from the last index; every slot is filled independently, so the direction
        // does not affect the result.
        for (int i = numbering.length; --i >= 0;) {
            numbering[i] = Util.locant(m.getAtom(i).getAliasstr());
        }
        return HeteroAnalyser.findHeteroAtoms(m, numbering, null);
    }
}
