package beldetia.calculations.training.logp;

import beldetia.calculations.training.SVDTrainingResult;

/**
 * Three fixed coefficient tables for logP, each wrapped in an SVDTrainingResult. Entry i is the
 * weight for descriptor i, and the trailing comment on each entry gives that position. Inserting
 * or removing an entry moves every later weight onto the wrong descriptor.
 */
public class LogPDefaults {
    /**
     * No instances. Only the static tables are used.
     */
    private LogPDefaults(){}

    /**
     * Klopman increments, 205 positions (0 to 204). Entry 0 is the bias slot and is NaN in all
     * three tables. LogPPredictionAlgorithm.predict sets descriptor 0 to zero before the product.
     * Other NaN entries mark positions that have no number in this table, e.g. 23, 31, 45 and the
     * run 118 to 136. Several later positions hold the same values as physpropValues: 137 is -3,
     * 138 is -1, 175 is -0.6, 176 is -1, and 185 to 200 match entry for entry. Positions 201 to
     * 204 differ between the two tables, so editing one leaves the other unchanged.
     */
    private static final double incKlopman[] = {
        //INCREMENTS
        Double.NaN, //    0
        0.508699803, //    1
        0.33427107, //    2
        -0.041681189, //    3
        -0.435607357, //    4
        0.049866304, //    5
        -0.043169594, //    6
        -0.426002985, //    7
        -0.068435558, //    8
        0.093236985, //    9
        1.078467935, //   10
        -0.069935008, //   11
        0.02956901, //   12
        0.372483611, //   13
        0.544125629, //   14
        0.598015658, //   15
        0.251100573, //   16
        -0.287841011, //   17
        -0.064046199, //   18
        -0.255602236, //   19
        0.047459948, //   20
        -0.083088248, //   21
        0.275189384, //   22
        Double.NaN, //   23
        0.350733257, //   24
        0.140413957, //   25
        0.011321438, //   26
        0.452158689, //   27
        0.335393125, //   28
        0.413836237, //   29
        0.789926137, //   30
        Double.NaN, //   31
        0.99052145, //   32
        0.01125858, //   33
        -0.169332471, //   34
        0.089898616, //   35
        0.151442752, //   36
        0.166819368, //   37
        0.424364964, //   38
        -0.03497726, //   39
        -0.051014218, //   40
        0.185828977, //   41
        0.24181732, //   42
        0.100920053, //   43
        0.40985374, //   44
        Double.NaN, //   45
        0.067508669, //   46
        -0.007136964, //   47
        0.125270444, //   48
        -0.308894875, //   49
        -0.182312183, //   50
        -0.246100717, //   51
        -0.01974308, //   52
        -0.160729109, //   53
        0.152538853, //   54
        Double.NaN, //   55
        -0.411916398, //   56
        0.157842782, //   57
        0.03496916, //   58
        0.166358081, //   59
        0.166358081, //   60
        1.222216936, //   61
        Double.NaN, //   62
        Double.NaN, //   63
        Double.NaN, //   64
        Double.NaN, //   65
        -0.276617006, //   66
        0.042953907, //   67
        0.118862803, //   68
        -0.230939795, //   69
        -0.191472053, //   70
        0.256683114, //   71
        -0.562182149, //   72
        0.458387573, //   73
        0.076645647, //   74
        -0.519354649, //   75
        -2.206285297, //   76
        -2.462722369, //   77
        0.469719519, //   78
        Double.NaN, //   79
        Double.NaN, //   80
        0.352064123, //   81
        0.307770317, //   82
        0.237357588, //   83
        0.458968611, //   84
        0.287664215, //   85
        0.777358379, //   86
        0.77610365, //   87
        0.400142313, //   88
        0.96984454, //   89
        0.518029528, //   90
        1.109631246, //   91
        Double.NaN, //   92
        0.730277455, //   93
        1.115095553, //   94
        0.568007143, //   95
        1.451721896, //   96
        Double.NaN, //   97
        Double.NaN, //   98
        Double.NaN, //   99
        0.263771913, //  100 
        Double.NaN, //  101
        Double.NaN, //  102
        Double.NaN, //  103
        Double.NaN, //  104
        Double.NaN, //  105 
        0.820757415, //  106 
        0.726625619, //  107 
        0.992187394, //  108 
        -0.673284989, //  109 
        -0.326389101, //  110 
        0.647076546, //  111 
        -0.370699026, //  112 
        1.164365538, //  113 
        Double.NaN, //  114 
        Double.NaN, //  115 
        Double.NaN, //  116 
        -1.002123991, //  117
        Double.NaN, //  118 
        Double.NaN, //  119 
        Double.NaN, //  120 
        Double.NaN, //  121 
        Double.NaN, //  122 
        Double.NaN, //  123 
        Double.NaN, //  124 
        Double.NaN, //  125 
        Double.NaN, //  126 
        Double.NaN, //  127 
        Double.NaN, //  128 
        Double.NaN, //  129 
        Double.NaN, //  130 
        Double.NaN, //  131 
        Double.NaN, //  132 
        Double.NaN, //  133 
        Double.NaN, //  134 
        Double.NaN, //  135 
        Double.NaN, //  136 
        -3, //137     //AD PROTON1
        -1, //138     //AD PROTON2
        Double.NaN, //  139 
        Double.NaN, //  140 
        Double.NaN, //  141 
        Double.NaN, //  142 
        Double.NaN, //  143 
        Double.NaN, //  144 
        Double.NaN, //  145 
        Double.NaN, //  146 
        Double.NaN, //  147 
        Double.NaN, //  148 
        Double.NaN, //  149 
        Double.NaN, //  150 
        Double.NaN, //  151
        Double.NaN, //  152 
        Double.NaN, //  153 
        Double.NaN, //  154 
        Double.NaN, //  155 
        Double.NaN, //  156 
        Double.NaN, //  157 
        Double.NaN, //  158 
        Double.NaN, //  159 
        Double.NaN, //  160 
        Double.NaN, //  161 
        Double.NaN, //  162 
        Double.NaN, //  163 
        Double.NaN, //  164 
        Double.NaN, //  165 
        Double.NaN, //  166 
        Double.NaN, //  167 
        Double.NaN, //  168
        Double.NaN, //  169 
        Double.NaN, //  170 
        Double.NaN, //  171 
        Double.NaN, //  172 
        Double.NaN, //  173 
        Double.NaN, //  174 
        -0.6, //WaterSolubility 175    
        -1, //WaterSolubility 176
        Double.NaN, //  177
        Double.NaN, //  178
        Double.NaN, //  179
        Double.NaN, //  180
        Double.NaN, //  181
        Double.NaN, //  182
        Double.NaN, //  183
        Double.NaN, //  184
        -3.5d, //H-bond donor 185
        -3.1d, //H-bond donor 186
        -3.0d, //H-bond donor 187
        -1.8d, //H-bond donor 188
        -2.0d, //H-bond acceptor 189
        -2.1d, //H-bond acceptor 190
        -2.3d, //H-bond acceptor 191   
        -3.4d, //HB donor 192
        -0.8d, //HB acceptor 193
        -1.5d, //HB donor 194
        -2.5d, //HB donor 195
        0.33d, //Alkene 196
        -0.24d, //Alkene 197
        -1.3d, //Alkene 198
        -3.1d, //HB donor 199
        -2.1d, //HB acceptor 200
        -3.1d, //HB acceptor 201
        -4.1d, //HB donor 202
        -2.6d, //HB donor 203
        -4.1d, //HB donor 204
    };

    /**
     * Built once at class load from incKlopman. Nothing in this class writes to incKlopman, so the
     * listed values are the ones handed over.
     */
    public static final SVDTrainingResult KLOPMAN = new SVDTrainingResult(incKlopman);



    
    /**
     * PHYSPROP coefficients, with the same 205-position layout as incKlopman. Labels from 5 to 63
     * carry no position number, so count entries to find one. For example, "F" is position 5, "NH2
     * > CH" is 22 and "HHNC=O" is 59. Positions 59 and 60 hold the same value, here and in
     * incKlopman. Positions 23, 45, 62, 63 and 101 to 105 are NaN in both tables.
     */
    private static final double physpropValues[] = {
        Double.NaN, // 0 bias
        -1.442726903, // 1 ArA
        -0.940213041, // 2 -CH2- > CH
        -0.643024359, // 3 H3C- > CH
        -0.391477697, // 4 >CH- > CH
        -1.664116816, // F
        -1.171628243, // Cl
        -1.40173946, // Br
        -0.638208394, // I
        -0.595980482, // -OMethOHPhenylHeterocyclic-
        0.115627085, // -O-C=O-NAlk2
        -0.201650128, // -OAlkylAr-
        0.240275967, // ClC(O)
        0.046759442, // -O-
        1.115939972, // -SRRRR
        -0.636782463, // S=O
        -0.294317153, // N -> C
        0.008153487, // N- -> N
        -0.838129197, // N=N
        -0.07271133, // N#N
        0.633167958, // OphlicAmine
        -0.71369617, // N=C=O
        0.284276608, // NH2 > CH
        Double.NaN, // HH2A
        -0.273050439, // NHC=O3
        0.19717827, // NH2(O)
        0.142509126, // NHC=O2(C)
        0.098916419, // NHC=O2(C=O)
        0.394496366, // NHC=O2(C=S)
        0.458613204, // NH2C=O(C)
        0.503451266, // NH2C=O(O)
        0.302102925, // NHC=O(C)2
        0.831963236, // NHC=O(F)2
        -0.509153857, // NHC=O(Ocount)2
        0.175464863, // NHC=O(C)(O)
        0.061841768, // NHC=O3
        -0.154465355, // HHF2
        -0.060728145, // HHC=O
        0.033641634, // HHC=S
        -0.001192119, // HHAm1
        -0.02506192, // HHAm1-C1
        0.472279957, // HHAm2
        0.028949456, // HHAm2-C1
        0.211544791, // HHAm3
        0.240764794, // HHAm3-C1
        Double.NaN, // HHSO2R
        0.704165314, // HHRS2OR
        0.574977054, // HHAm-+-C1
        0.690884535, // -HHCO
        0.037188962, // NHC=O(ArH)-CC=O(N,O)
        -0.152946256, // HHC=ONN,1C,3H
        0.481773154, // HHC=ONN,1C,2H
        0.629855873, // HHC=ONN,2C,2H
        0.527589703, // HHOph-CCNC=O
        0.434836814, // HHPhHet-CCNC=O
        0.325878931, // HHAph-C2
        -0.332526127, // HHAr-C2
        0.042812036, // HHN+,HH2N2O1
        -0.099416755, // HH2NNC=O
        0.015750708, // HHNC=O
        0.015750708, // HHNC=S
        0.234844936, // HHNAmidine
        Double.NaN, // HHO1N1C2R
        Double.NaN, // HHO1N2
        Double.NaN, // 64 HHHetArOSNR
        Double.NaN, // 65 HHRSOH
        -0.40571247, // 66 HHRSOC
        -0.260370399, // 67 HHRO1C2
        0.02693632, // 68 HH-OC0R-C2
        -0.310428845, // 69 HH-OAlkylArR-C2
        -0.22641254, // 70 HH-OX(HX2)
        0.11620129, // 71 HH-OH
        -0.457932435, // 72 HH-OH-C3
        0.055295432, // 73 XHCH
        0.060649737, // 74 HC=C-C=O
        -0.443932298, // 75 CH-C=O
        -0.349793535, // 76 XHCX2
        -0.772667204, // 77 -HHCF2R-
        0.543244611, // 78 HHSO2OH
        Double.NaN, // 79 HHPOOH2
        Double.NaN, // 80 HHPRO1C2
        0.338310235, // 81 HHPC
        0.191021266, // 82 HHC=O2R
        0.309120103, // 83 HHC=O1C1
        0.321329542, // 84 ACH
        0.132453356, // 85 CH(R2)
        0.760016225, // 86 C======X
        0.680269477, // 87 C=O
        0.579995165, // 88 C=O(
        0.815981833, // 89 C(=O)OC_C=O
        0.472855786, // 90 C(=O)OC_XHX2
        0.920929146, // 91 C(=O)OX_CC
        0.663572109, // 92 -C=S
        0.733378523, // 93 HOOC-
        0.891054667, // 94 ArCOOR
        0.57243653, // 95 NCOOHCR
        0.836203883, // 96 C=OC2C1
        Double.NaN, // 97 HC(O)N(RR)(
        Double.NaN, // 98 C(=O)O
        0.736859304, // 99 C(=O)Nc
        0.839944151, // 100 C(=O)NC
        Double.NaN, // 101 ArC(O)NC2
        Double.NaN, // 102 CH
        Double.NaN, // 103 C=S
        Double.NaN, // 104 Ar-C-N
        Double.NaN, // 105 BettaAmidinoStyrene
        0.679640462, // 106 -CH(-A)-CONH-
        0.442070012, // 107 -CH(-A-)-CO-OMe
        0.878773764, // 108 -CH(-A-)-OC=O-
        -0.243797956, // 109 -CXHN+HX2-
        -0.396664537, // 110 Perfluoro 
        0.373195776, // 111 Perfluoro 
        -0.133189669, // 112 Perfluoro-
        0.949762327, // 113 -CH(Aliph)i-NC=O
        0.044823407, // 114 -CH(Aliph)i
        Double.NaN, // 115 -CHF2-
        -1.036342636, // 116 HCF2--
        0.039270981, // 117 -CFH--
        Double.NaN, // 118 CH2aroC
        Double.NaN, // 119 CH2arCN
        -0.165196101, // 120 CH2aroN
        Double.NaN, // 121
        Double.NaN, // 122 
        Double.NaN, // 123 
        Double.NaN, // 124 
        Double.NaN, // 125 
        Double.NaN, // 126 
        Double.NaN, // 127 
        Double.NaN, // 128 
        Double.NaN, // 129 
        Double.NaN, // 130 
        Double.NaN, // 131 
        Double.NaN, // 132 
        Double.NaN, // 133 
        Double.NaN, // 134 
        Double.NaN, // 135 
        Double.NaN, // 136 
        -3, // 137 KONTRIB
        -1, // 138 KONTRIB
        Double.NaN, // 139 KONTRIB
        Double.NaN, // 140 KONTRIB
        Double.NaN, // 141 KONTRIB
        Double.NaN, // 142 KONTRIB
        Double.NaN, // 143 KONTRIB
        Double.NaN, // 144 KONTRIB
        Double.NaN, // 145 KONTRIB
        Double.NaN, // 146 KONTRIB
        Double.NaN, // 147 KONTRIB
        Double.NaN, // 148 KONTRIB
        Double.NaN, // 149 KONTRIB
        Double.NaN, // 150 KONTRIB
        Double.NaN, // 151 KONTRIB
        Double.NaN, // 152 KONTRIB
        Double.NaN, // 153 KONTRIB
        Double.NaN, // 154 KONTRIB
        Double.NaN, // 155 KONTRIB
        Double.NaN, // 156 KONTRIB
        Double.NaN, // 157 KONTRIB
        Double.NaN, // 158 KONTRIB
        Double.NaN, // 159 KONTRIB
        Double.NaN, // 160 KONTRIB
        Double.NaN, // 161 KONTRIB
        Double.NaN, // 162 KONTRIB
        Double.NaN, // 163 KONTRIB
        Double.NaN, // 164 KONTRIB
        Double.NaN, // 165 KONTRIB
        Double.NaN, // 166 KONTRIB
        Double.NaN, // 167 KONTRIB
        Double.NaN, // 168 KONTRIB
        Double.NaN, // 169 KONTRIB
        Double.NaN, // 170 KONTRIB
        Double.NaN, // 171 KONTRIB
        Double.NaN, // 172 KONTRIB
        Double.NaN, // 173 KONTRIB
        Double.NaN, // 174 KONTRIB
        -0.6, // WaterSolubility (BONFEC) 175 KONTRIB  
        -1, // WaterSolubility (BONFEC) 176 KONTRIB 
        Double.NaN, // 177 KONTRIB
        Double.NaN, // 178 KONTRIB
        Double.NaN, // 179 KONTRIB
        Double.NaN, // 180 KONTRIB
        Double.NaN, // 181 KONTRIB
        Double.NaN, // 182 KONTRIB
        Double.NaN, // 183 KONTRIB
        Double.NaN, // 184 KONTRIB
        -3.5d, // HB donor (BONFEC) 185 KONTRIB
        -3.1d, // HB donor (BONFEC) 186 KONTRIB
        -3.0d, // HB donor (BONFEC) 187 KONTRIB
        -1.8d, // HB donor (BONFEC) 188 KONTRIB
        -2.0d, // HB acceptor (BONFEC) 189 KONTRIB
        -2.1d, // HB acceptor (BONFEC) 190 KONTRIB
        -2.3d, // HB acceptor (BONFEC) 191 KONTRIB
        -3.4d, // HB donor (BONFEC) 192 KONTRIB
        -0.8d, // HB acceptor  (BONFEC) 193 KONTRIB
        -1.5d, // HB donor  (BONFEC) 194 KONTRIB
        -2.5d, // HB donor  (BONFEC) 195 KONTRIB
        0.33d, // Alkene (BONFEC) 196 KONTRIB
        -0.24d, // Alkene (BONFEC) 197 KONTRIB
        -1.3d, // Alkene  (BONFEC) 198 KONTRIB
        -3.1d, // HB donor  (BONFEC) 199 KONTRIB
        -2.1d, // HB acceptor (BONFEC) 200 KONTRIB
        -4.074050525d, // 201 SVG BioPro
        -3.75385791d, // 202 SVG BioPro
        -4.712381686d, // 203 SVG BioPro
        -5.245220224d // 204 SVG BioPro
    };
    /**
     * Built once at class load from physpropValues, in the same way as KLOPMAN.
     */
    public static final SVDTrainingResult PHYSPROP = new SVDTrainingResult(physpropValues);


    /**
     * VG increments, 285 positions (0 to 284), so a descriptor vector laid out for VG is longer
     * than one for KLOPMAN or PHYSPROP. From 127 on, each trailing comment starts with the array
     * position and then a second label such as "N24 (< 126)". Only the first number is the index.
     * Two entries can share label text while sitting at different positions, e.g. 235 and 236 are
     * both labelled "N in six ring 235". Positions 137 and 138 hold -3 and -1, as in the other two
     * tables. This field is not final. Assigning a new array to it after class load would not
     * change VG, which holds the array it was built from.
     */
    private static double incVG[] = {
        Double.NaN, // 0 - Bias
        -0.6771 , //   1
        -0.4873 , //   2
        -0.3633 , //   3
        -0.1366 , //   4
        -1.0824 , //   5
        -0.8370 , //   6
        -0.6015 , //   7
        -0.5210 , //   8
        -0.4042 , //   9
        0.3651  , //  10
        -0.5399 , //  11
        0.4011  , //  12
        0.2263  , //  13
        0.8282  , //  14
        -0.1053 , //  15
        -0.0681 , //  16
        -0.2287 , //  17
        0.0598  , //  18
        -0.9188 , //  19
        -0.0082 , //  20
        -0.1047 , //  21
        0.1513  , //  22
        0.1513  , //  23
        0.0068  , //  24
        0.1600  , //  25
        -0.1033 , //  26
        0.0598  , //  27
        0.1290  , //  28
        0.1652  , //  29
        0.2975  , //  30
        0.9421  , //  31
        0.2074  , //  32
        -0.1774 , //  33
        -0.2782 , //  34
        -0.3630 , //  35
        -0.0321 , //  36
        0.1290  , //  37
        0.8255  , //  38
        -0.1116 , //  39
        0.0709  , //  40
        0.4571  , //  41
        -0.1316 , //  42
        0.0498  , //  43
        0.1847  , //  44
        Double.NaN, //  45
        0.4418  , //  46
        0.3343  , //  47
        0.3161  , //  48
        -0.1488 , //  49
        -0.3260 , //  50
        0.2099  , //  51
        0.3695  , //  52
        0.2697  , //  53
        0.3647  , //  54
        0.3647  , //  55
        0.1402  , //  56
        0.4860  , //  57
        -0.3514 , //  58
        0.1720  , //  59
        0.2712  , //  60
        1.5810  , //  61
        Double.NaN, //  62
        Double.NaN, //  63
        0.4845  , //  64
        0.1473  , //  65
        0.1187  , //  66
        0.2805  , //  67
        0.3954  , //  68
        0.3132  , //  69
        0.4238  , //  70
        0.4198  , //  71
        0.4900  , //  72
        0.4198  , //  73
        0.1461  , //  74
        -0.1106 , //  75
        -2.7640 , //  76
        -2.7919 , //  77
        -1.2640 , //  78
        Double.NaN, //  79
        Double.NaN, //  80
        0.4174  , //  81
        0.2167  , //  82
        0.2792  , //  83
        0.5839  , //  84
        0.3425  , //  85
        0.9609  , //  86
        0.5594  , //  87
        0.4656  , //  88
        0.9624  , //  89
        0.6345  , //  90
        1.0242  , //  91
        0.4374  , //  92
        0.4332  , //  93
        1.2362  , //  94
        0.9351  , //  95
        1.4350  , //  96
        0.5100  , //  97
        0.5100  , //  98
        1.7018  , //  99
        0.9336  , //  100
        Double.NaN, // 101
        Double.NaN, // 102
        Double.NaN, // 103
        Double.NaN, // 104
        Double.NaN, // 105
        0.7268  , //  106
        0.6145  , //  107
        0.3828  , //  108
        -0.1708 , //  109
        0.3717  , //  110
        0.8567  , //  111
        0.4852  , //  112
        0.7200  , //  113
        -0.1708 , //  114 List basic group values
        -0.33549999999999996 , //  115
        -1.6251 , //  116
        0.3308  , //  117
        0.3308  , //  118
        1.1100  , //  119
        0.0236  , //  120
        0.1556  , //  121
        -0.4500 , //  122
        -0.7500 , //  123
        -0.3450 , //  124
        0.1560  , //  125
        1.1000  , //  126
        1       , //  127.00 N24 (< 126) intraBonds
        -2.5000 , //  128.00 N26 (ax-em)  interBond
        -0.5000 , //  129.00 N27 (ax-eq)  interBond
        0.2800  , //  130.00 N28 (ax-eq)  interBond
        0.0450  , //  131.00 N29 (ax-em)  interBond
        0.4670  , //  132.00 N30 (eq-eq)  interBond
        1.3000  , //  133.00 N31 (eq-eq)  interBond
        -0.456  , //  134.00 N32 (eq-eq)  interBond
        -.5500  , //  135.00 N33 (aa)  interBond
        0.0450  , //  136.00 N34 (< 127) OH on Ring
        -3      , //  137.00 N35 (< 128) OH on methylene C
        -1      , //  138.00 N36 (< 129) OH on methyl C
        Double.NaN, //  139
        -2.3    , //  140.00 N37 (< 130) ether O in ring bonded on aliphatic atom only
        -3.4    , //  141.00 N38 (< 131) ether O outside of ring, bonded to ring
        -3.7    , //  142
        -1.4000 , //  143.00 N39 (< 132) ether O outside of ring, non-bonded to ring
        -3      , //  144.00 N40 (< 133) NH2 bonded on heteroaromatic N atom
        -4.1    , //  145.00 N42 (< 135) NH2 bonded on Ca
        -3.1    , //  146.00 N43 (< 136) NH2 bonded on C with more than 2 heteroatoms
        -3.0    , //  147.00 N44 (< 137) NH2 bonded on aliphatic C
        -2.7    , //  148.00 N45 (< 138) NH2 bonded on ring CH
        -3.0    , //  149.00 N46 (< 139) NH2 bonded on conjugated ring CH=
        -3.1    , //  150.00 N47 (< 140) NH2 bonded on second non-conjugated ring CH=
        -3.0    , //  151.00 N48 (< 141) NH2 bonded on first non-conjugated ring CH=
        2.9040  , //  152.00 N49 (< 142) Bonus on ring with 3-6C
        -3.4000 , //  153.00 N50 (< 143) C=O bonded on X(=O)Y on both sides
        -3.6    , //  154.00 N51 (< 144) C=O bonded on X(=O)Y on one side
        -1.3    , //  155.00 N52 (< 145) mono-NH2 C=O
        -3.1    , //  156.00 N53 (< 146) N bonded to ring atoms
        0.3282  , //  157.00 N54 (< 147) N= more Car, less aliphatics
        0.2481  , //  158.00 N55 (< 148) N= more Ca, tertiary N when charged
        -0.4263 , //  159.00 N56 (< 149) N= more Ca, tertiary N when uncharged
        -2.1    , //  160.00 N58 (< 151) NX2H2 bonded on Car
        0.2278  , //  161.00 N59 (< 152) NX2H2 bonded on Ca
        -0.5428 , //  162.00 N60 (< 153) NX2H2 bonded on any other Atom
        0.4480  , //  163.00 N61 (< 154) NX3H3 bonded on Car
        -0.22089999999999999 , //  164.00 N62 (< 155) NX3H3 bonded on Ca
        0.7355  , //  165.00 N63 (< 156) NX2H bonded on Car in ring
        -0.4394 , //  166.00 N64 (< 157) NX2H bonded to aliphatic Atom
        1.8361  , //  167.00 N65 (< 158) NXH bonded to C
        -0.6961999999999999 , //  168.00 N66 (< 159) NXH2 bonded to C
        1.0500  , //  169.00 N67 (< 160) NXH bonded on double bonded X in ring (imine = >C=N-)
        -0.6000 , //  170.00 N68 (< 161) quaternary N on sp2
        -1.0000 , //  171.00 N69 (< 162) amide aliphatic C=O bonded on aromatic or sp2
        -0.5961000000000001 , //  172.00 N70 (< 163) isolated sulphonamide (or orthoamide)
        0.1839  , //  173.00 N71 (< 164) ring NX2H bonded on aliphatic atom
        -0.3269 , //  174.00 N72 (< 165) ester aliphatic C=O bonded on aromatic or sp2 atom
        -0.3000 , //  175.00 N73 (< 166) primary amine seproted from the main core by group
        1.5740  , //  176.00 N74 (< 167) alkene CH=C bond position 1
        1.0440  , //  177.00 N75 (< 168) alkene CH=C bond position 2
        -0.5500 , //  178.00 N76 (< 169) alkene CH=C bond position 3
        -0.2000 , //  179.00 N77 (< 170) alkene CH=C bond position 4-6
        -0.3000 , //  180.00 N78 (< 171) alkene CH=C bond position 7-9
        -0.5000 , //  181.00 N79 (< 172) OHsep OH separated by CH=(R)CH2OH
        0.6000  , //  182.00 N80 (< 173) C1OH
        0.7000  , //  183.00 N81 (< 174) C2OH
        0.4162  , //  184.00 N82 (< 175) Separated C=O
        -0.1000 , //  185.00 N83 (< 176) Separated NH2
        -1.4000 , //  186.00 N84 (< 177) Separated ether O
        -3.5000 , //  187.00 N85 (< 178) NAN
        -1.2000 , //  188.00 N86 (< 179) HAN
        -2.4500 , //  189.00 N87 (< 180) Other Aminoacid
        -2.8000 , //  190.00 N88 (< 181) Other Pre-aminoacid
        0.1500  , //  191.00 N89 (< 182) Third CH~
        0.3000  , //  192.00 N90 (< 183) Second CH~
        Double.NaN, //  193.00 N91 (< 184) NH2 destroyed by OH,  784
        Double.NaN, //  194.00 N92 (< 185) C=O destroyed by O,  785
        Double.NaN, //  195.00 N93 (< 186) C=O destroyed by N,  786
        -2.1000 , //  196.00 N94 (< 187) Amaroma on C1 or C2  187
        -4.1000 , //  197.00 N95 (< 188) Amaroma on C3  188
        -3.6000 , //  198.00 N96 (< 189) Amaroma on C4  189
        -4.1 , //  199.00 N97 (< 190) Amaroma on C5+  190
        0.2000  , //  200.00 N98 (< 191) AROM H H THIRD OR MORE
        -1.5000 , //  201.00 N99 (< 192) AROM H H SECOND
        -0.7700 , //  202.00 N100 (< 1) H ON CH2
        0.2000  , //  203.00 N101 (< 2) CH3 N
        0.0300  , //  204.00 N102 (< 3) CH3 N(C=O)
        -0.5500 , //  205.00 N103 (< 4) CH3 C=O
        0.4500  , //  206.00 N104 (< 5) CH3 Ca
        0.0300  , //  207.00 N105 (< 6) CH3 Car
        -0.7000 , //  208.00 N106 (< 7) CH3 O
        0.0452  , //  209.00 N107 (< 8) tertiary aliphatic H
        0.2456  , //  210.00 N108 (< 9) tertiary aromatic H
        0.1456  , //  211.00 N109 (< 10) secondary aliphatic H
        0.0000  , //  212.00 N110 (< 11) secondary aromatic H
        0.2000  , //  213.00 N111 (< 12) first aliphatic H
        0.6200  , //  214.00 N112 (< 13) first aromatic H
        0.2000  , //  215.00 N113 (< 14) Ortho effect -COOH
        -1.5000 , //  216.00 N114 (< 15) Ortho effect -OH
        0.0056  , //  217.00 N115 (< 16) acetylenic H
        1.8500  , //  218.00 N116 (< 17) resonant -- position
        -0.2500 , //  219.00 N117 (< 18) cyanamide chain
        0.2500  , //  220.00 N118 (< 19) N1 ring
        0.5500  , //  221.00 N119 (< 20) N2 ring
        -0.2000 , //  222.00 N120 (< 21) N3 ring
        1.4500  , //  223.00 N121 (< 22) Amidinic carbon
        -0.3450 , //  224.00 N122 (< 23) acetamidic -C(=O)-- carbon (house of cards)
        -0.7500 , //  225.00 N123 (< 24) - conn to ->C(=O)Nc
        -0.5500 , //  226.00 N124 (< 25) 4 COOC=O
        -0.8000 , //  227.00 N125 (< 26) 3 COOC=N
        0.5500  , //  228.00 N126 (< 27) 2 Br
        -0.5700 , //  229.00 N127 (< 28) 6 Ortho Disubstitution
        0.1500  , //  230.00 N128 (< 29) 5 Nc
        0.6000  , //  231.00 N129 (< 30) conn to ArO
        0.5656  , //  232.00 N130 (< 31) conn to C=N
        -0.5656 , //  233.00 N131 (< 32) ether
        0.3450  , //  234.00 N132 (< 33) N in five ring
        -0.0700 , //  235.00 N133 (< 34) N in six ring 235
        0.4500  , //  236.00 N134 (< 34) N in six ring 235
        0.4000  , //  237.00 N135 (< 36) INDOLE N
        -0.7700 , //  238.00 N136 (< 37) N=NN
        -0.7300 , //  239.00 MTH
        -0.1200 , //  240.00 Tertiary Positive Carbon
        0.5000  , //  241.00 Ortho effect -NH2R
        1.1050  , //  242.00 Secondary Positive Carbon
        0.3500  , //  243.00 Primary Positive Carbon
        0.4235  , //  244.00 HCON chain
        1.1000  , //  245.00 NtertCH2
        0.7500  , //  246.00 ACCO
        -0.4000 , //  247.00 CH2P+3
        -0.7500 , //  248.00 CHO-Nc
        0.2300  , //  249.00 OHsugar.. OH close to other OH
        -0.5000 , //  250 NCHOH
        -0.5700 , //  251
        0.0300  , //  252
        -0.5500 , //  253
        -0.1000 , //  254
        -0.2000 , //  255
        -0.3000 , //  256
        0.1556  , //  257
        -0.7500 , //  258
        -0.3450 , //  259
        0.1560  , //  260
        -0.4500 , //  261
        -0.1450 , //  262
        2.5000  , //  263
        -1.6600 , //  264
        -0.2000 , //  265
        1.2000  , //  266
        -2.3500 , //  267
        -2.7000 , //  268
        -2.0000 , //  269
        -1.3000 , //  270
        2.5500  , //  271
        -1.2000 , //  272
        0.3000  , //  273
        1.9500  , //  274
        -5.5000 , //  275
        -0.5000 , //  276
        -0.8000 , //  277
        -2.5000 , //  278
        -1.5000 , //  279
        -0.0200 , //  280
        0.3300  , //  281
        -0.2400 , //  282
        -0.1560 , //  283
        0.0000  , //  284
    };


    /**
     * Built once at class load from the incVG array as it stands at that moment.
     */
    public static final SVDTrainingResult VG = new SVDTrainingResult(incVG);

}
