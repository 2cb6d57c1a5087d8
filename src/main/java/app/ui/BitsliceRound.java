/*
 * Applies a fixed network of AND, OR, XOR and AND-NOT operations to the integer words of a shared
 * CipherState. It implements BlockTransform but works entirely on that state rather than on the
 * block arrays. The constructor captures the state reference, and processBlock then runs one
 * straight-line sequence of steps. Each step reads earlier words and overwrites one word, so a
 * word's meaning changes each time it is reused and the order of steps cannot be shuffled. No
 * shift or arithmetic appears, so each bit position of the words is computed independently, giving
 * many parallel evaluations of the same boolean circuit. Many words are both read and rewritten,
 * so the state after a call depends on its contents before the call, and two calls differ from
 * one.
 */
package app.ui;

final class BitsliceRound implements BlockTransform {
    /**
     * Holds the one CipherState object that every step reads and writes. Only the reference is
     * stored, so any other code holding the same object sees the words change after each
     * processBlock call, and this class sees changes made elsewhere.
     */
    private CipherState state;

    /**
     * Stores the given state without checking it; a null argument is accepted here and only fails
     * with a NullPointerException when processBlock first reads this.state.w2.
     */
    BitsliceRound(CipherState state) {
        this.state = state;
    }

    // One bitsliced round over the words held in the state; the byte arrays are not read.
    @Override
    public final void processBlock(byte[] input, byte[] output) {
        this.state.w1 = this.state.w2 ^ this.state.w1;
        this.state.w1 = this.state.w3 & ~this.state.w1;
        this.state.w1 = this.state.w4 ^ this.state.w1;
        this.state.w5 = this.state.w1 ^ this.state.w5;
        this.state.w1 = this.state.w6 | this.state.w5;
        this.state.w4 = this.state.w7 | this.state.w5;
        this.state.w2 = this.state.w5 & this.state.w7;
        this.state.w8 = this.state.w9 & this.state.w2;
        this.state.w10 = this.state.w7 ^ this.state.w5;
        this.state.w11 = this.state.w9 & ~this.state.w10;
        this.state.w11 = this.state.w4 ^ this.state.w11;
        this.state.w12 = this.state.w9 & this.state.w10;
        this.state.w12 = this.state.w10 ^ this.state.w12;
        this.state.w13 = this.state.w9 & ~this.state.w10;
        this.state.w14 = this.state.w10 ^ this.state.w9;
        this.state.w15 = this.state.w9 & ~this.state.w5;
        this.state.w16 = this.state.w9 & this.state.w5;
        this.state.w16 = this.state.w4 ^ this.state.w16;
        this.state.w4 = this.state.w9 & this.state.w5;
        this.state.w4 = this.state.w2 ^ this.state.w4;
        this.state.w2 = this.state.w5 & this.state.w6;
        this.state.w17 = this.state.w7 & ~this.state.w5;
        this.state.w18 = this.state.w9 & ~this.state.w17;
        this.state.w19 = this.state.w17 | this.state.w5;
        this.state.w20 = this.state.w9 & this.state.w19;
        this.state.w20 = this.state.w17 ^ this.state.w20;
        // w21 is read before any assignment in this method, so its value comes from the state as
        // earlier code left it; the XOR merges w19 into it rather than replacing it.
        this.state.w21 = this.state.w19 ^ this.state.w21;
        this.state.w19 = this.state.w9 & this.state.w19;
        this.state.w19 = this.state.w10 ^ this.state.w19;
        this.state.w17 = this.state.w9 & ~this.state.w17;
        this.state.w10 = this.state.w9 & this.state.w5;
        this.state.w10 = this.state.w7 ^ this.state.w10;
        this.state.w22 = this.state.w9 & ~this.state.w5;
        // w23 marks the bits of w5 not in w7, and w24 = w5 & ~w23 then equals w5 & w7. For
        // example, w5=1 and w7=0 give w23=1 and w24=0, while w5=1 and w7=1 give w23=0 and w24=1.
        this.state.w23 = this.state.w5 & ~this.state.w7;
        this.state.w24 = this.state.w5 & ~this.state.w23;
        this.state.w18 = this.state.w24 ^ this.state.w18;
        this.state.w25 = this.state.w24 ^ this.state.w25;
        this.state.w24 = this.state.w9 & ~this.state.w23;
        this.state.w24 = this.state.w23 ^ this.state.w24;
        this.state.w22 = this.state.w23 ^ this.state.w22;
        this.state.w26 = this.state.w9 & ~this.state.w23;
        this.state.w26 = this.state.w5 ^ this.state.w26;
        this.state.w27 = this.state.w23 ^ this.state.w9;
        this.state.w28 = this.state.w29 ^ this.state.w28;
        this.state.w30 = this.state.w28 & this.state.w31;
        this.state.w30 = this.state.w32 ^ this.state.w30;
        this.state.w30 = this.state.w33 & ~this.state.w30;
        this.state.w30 = this.state.w34 ^ this.state.w30;
        this.state.w35 = this.state.w30 ^ this.state.w35;
        this.state.w36 = this.state.w35 ^ this.state.w36;
        this.state.w37 = this.state.w28 ^ this.state.w37;
        this.state.w37 = this.state.w33 & ~this.state.w37;
        this.state.w37 = this.state.w38 ^ this.state.w37;
        this.state.w37 = this.state.w37 & ~this.state.w39;
        this.state.w40 = this.state.w28 ^ this.state.w40;
        this.state.w41 = this.state.w40 ^ this.state.w41;
        this.state.w37 = this.state.w41 ^ this.state.w37;
        this.state.w42 = this.state.w37 ^ this.state.w42;
        this.state.w43 = this.state.w43 & ~this.state.w44;
        this.state.w45 = this.state.w43 ^ this.state.w45;
        this.state.w46 = this.state.w45 ^ this.state.w46;
        this.state.w46 = this.state.w47 & ~this.state.w46;
        this.state.w46 = this.state.w48 ^ this.state.w46;
        this.state.w49 = this.state.w46 ^ this.state.w49;
        this.state.w46 = this.state.w50 ^ this.state.w49;
        this.state.w51 = this.state.w49 & ~this.state.w51;
        this.state.w52 = this.state.w49 & this.state.w52;
        this.state.w52 = this.state.w53 ^ this.state.w52;
        this.state.w52 = this.state.w54 & ~this.state.w52;
        this.state.w53 = this.state.w49 & ~this.state.w55;
        this.state.w53 = this.state.w56 ^ this.state.w53;
        this.state.w53 = this.state.w54 & this.state.w53;
        this.state.w56 = this.state.w49 & this.state.w57;
        this.state.w56 = this.state.w58 ^ this.state.w56;
        this.state.w59 = this.state.w49 & this.state.w59;
        this.state.w59 = this.state.w54 & this.state.w59;
        this.state.w59 = this.state.w51 ^ this.state.w59;
        this.state.w59 = this.state.w60 | this.state.w59;
        this.state.w61 = this.state.w49 & this.state.w61;
        this.state.w61 = this.state.w62 ^ this.state.w61;
        this.state.w63 = this.state.w49 & this.state.w63;
        this.state.w63 = this.state.w54 & ~this.state.w63;
        this.state.w64 = this.state.w49 & ~this.state.w64;
        this.state.w64 = this.state.w50 ^ this.state.w64;
        this.state.w64 = this.state.w54 & ~this.state.w64;
        this.state.w64 = this.state.w61 ^ this.state.w64;
        this.state.w64 = this.state.w60 | this.state.w64;
        this.state.w65 = this.state.w49 & ~this.state.w65;
        this.state.w65 = this.state.w66 ^ this.state.w65;
        this.state.w52 = this.state.w65 ^ this.state.w52;
        this.state.w64 = this.state.w52 ^ this.state.w64;
        this.state.w67 = this.state.w64 ^ this.state.w67;
        this.state.w2 = this.state.w67 & ~this.state.w2;
        this.state.w64 = this.state.w67 & ~this.state.w36;
        this.state.w52 = this.state.w36 | this.state.w67;
        this.state.w65 = this.state.w52 & ~this.state.w36;
        this.state.w66 = this.state.w67 & this.state.w36;
        this.state.w61 = this.state.w36 & ~this.state.w67;
        this.state.w68 = this.state.w49 & this.state.w68;
        this.state.w68 = this.state.w69 ^ this.state.w68;
        this.state.w53 = this.state.w68 ^ this.state.w53;
        this.state.w53 = this.state.w60 | this.state.w53;
        this.state.w70 = this.state.w49 & ~this.state.w70;
        this.state.w70 = this.state.w71 ^ this.state.w70;
        this.state.w70 = this.state.w54 & this.state.w70;
        this.state.w70 = this.state.w56 ^ this.state.w70;
        this.state.w53 = this.state.w70 ^ this.state.w53;
        this.state.w72 = this.state.w53 ^ this.state.w72;
        this.state.w25 = this.state.w72 & ~this.state.w25;
        this.state.w73 = this.state.w49 & this.state.w73;
        this.state.w73 = this.state.w74 ^ this.state.w73;
        this.state.w73 = this.state.w54 & this.state.w73;
        this.state.w73 = this.state.w46 ^ this.state.w73;
        this.state.w75 = this.state.w49 & ~this.state.w75;
        this.state.w75 = this.state.w76 ^ this.state.w75;
        this.state.w77 = this.state.w49 & ~this.state.w77;
        this.state.w77 = this.state.w78 ^ this.state.w77;
        this.state.w77 = this.state.w54 & ~this.state.w77;
        this.state.w77 = this.state.w75 ^ this.state.w77;
        this.state.w77 = this.state.w77 & ~this.state.w60;
        this.state.w77 = this.state.w73 ^ this.state.w77;
        this.state.w79 = this.state.w77 ^ this.state.w79;
        this.state.w77 = this.state.w79 | this.state.w80;
        this.state.w81 = this.state.w81 & ~this.state.w49;
        this.state.w81 = this.state.w62 ^ this.state.w81;
        this.state.w63 = this.state.w81 ^ this.state.w63;
        this.state.w59 = this.state.w63 ^ this.state.w59;
        this.state.w82 = this.state.w59 ^ this.state.w82;
        this.state.w83 = this.state.w83 & ~this.state.w43;
        this.state.w83 = this.state.w84 & ~this.state.w83;
        this.state.w83 = this.state.w85 ^ this.state.w83;
        this.state.w86 = this.state.w83 ^ this.state.w86;
        this.state.w87 = this.state.w86 ^ this.state.w87;
        this.state.w86 = this.state.w87 & ~this.state.w88;
        this.state.w86 = this.state.w89 ^ this.state.w86;
        this.state.w83 = this.state.w86 & ~this.state.w90;
        this.state.w86 = this.state.w90 | this.state.w86;
        this.state.w85 = this.state.w91 ^ this.state.w87;
        this.state.w59 = this.state.w85 & ~this.state.w90;
        this.state.w92 = this.state.w85 ^ this.state.w92;
        this.state.w63 = this.state.w93 ^ this.state.w87;
        this.state.w63 = this.state.w63 & ~this.state.w90;
        this.state.w81 = this.state.w87 & this.state.w3;
        this.state.w81 = this.state.w89 ^ this.state.w81;
        this.state.w94 = this.state.w94 | this.state.w87;
        this.state.w94 = this.state.w95 ^ this.state.w94;
        this.state.w96 = this.state.w87 | this.state.w96;
        this.state.w96 = this.state.w97 ^ this.state.w96;
        this.state.w96 = this.state.w98 | this.state.w96;
        this.state.w97 = this.state.w99 ^ this.state.w87;
        this.state.w100 = this.state.w97 ^ this.state.w100;
        this.state.w97 = this.state.w87 & ~this.state.w3;
        this.state.w97 = this.state.w91 ^ this.state.w97;
        this.state.w101 = this.state.w101 | this.state.w87;
        this.state.w101 = this.state.w102 ^ this.state.w101;
        this.state.w95 = this.state.w103 | this.state.w87;
        this.state.w95 = this.state.w98 | this.state.w95;
        this.state.w62 = this.state.w87 & this.state.w89;
        this.state.w73 = this.state.w62 & ~this.state.w90;
        this.state.w75 = this.state.w87 & this.state.w104;
        this.state.w75 = this.state.w104 ^ this.state.w75;
        this.state.w59 = this.state.w75 ^ this.state.w59;
        this.state.w75 = this.state.w87 & ~this.state.w105;
        this.state.w75 = this.state.w89 ^ this.state.w75;
        this.state.w83 = this.state.w75 ^ this.state.w83;
        this.state.w83 = this.state.w106 | this.state.w83;
        this.state.w107 = this.state.w87 & this.state.w107;
        this.state.w107 = this.state.w108 ^ this.state.w107;
        this.state.w75 = this.state.w109 & ~this.state.w87;
        this.state.w75 = this.state.w110 ^ this.state.w75;
        this.state.w75 = this.state.w75 & ~this.state.w98;
        this.state.w75 = this.state.w111 ^ this.state.w75;
        this.state.w75 = this.state.w112 & ~this.state.w75;
        this.state.w75 = this.state.w100 ^ this.state.w75;
        this.state.w113 = this.state.w75 ^ this.state.w113;
        this.state.w75 = this.state.w87 & this.state.w104;
        this.state.w75 = this.state.w75 & ~this.state.w90;
        this.state.w100 = this.state.w87 & ~this.state.w104;
        this.state.w100 = this.state.w89 ^ this.state.w100;
        this.state.w100 = this.state.w100 & ~this.state.w90;
        this.state.w100 = this.state.w97 ^ this.state.w100;
        this.state.w100 = this.state.w100 & ~this.state.w106;
        this.state.w100 = this.state.w81 ^ this.state.w100;
        this.state.w100 = this.state.w114 | this.state.w100;
        this.state.w81 = this.state.w87 & this.state.w108;
        this.state.w95 = this.state.w81 ^ this.state.w95;
        this.state.w95 = this.state.w112 & this.state.w95;
        this.state.w81 = this.state.w87 & ~this.state.w3;
        this.state.w81 = this.state.w115 ^ this.state.w81;
        this.state.w97 = this.state.w90 | this.state.w81;
        this.state.w75 = this.state.w81 ^ this.state.w75;
        this.state.w116 = this.state.w116 | this.state.w87;
        this.state.w116 = this.state.w117 ^ this.state.w116;
        this.state.w116 = this.state.w116 & ~this.state.w98;
        this.state.w116 = this.state.w94 ^ this.state.w116;
        this.state.w94 = this.state.w87 & this.state.w3;
        this.state.w94 = this.state.w115 ^ this.state.w94;
        this.state.w63 = this.state.w94 ^ this.state.w63;
        this.state.w63 = this.state.w106 | this.state.w63;
        this.state.w63 = this.state.w59 ^ this.state.w63;
        this.state.w63 = this.state.w63 | this.state.w114;
        this.state.w59 = this.state.w87 & this.state.w91;
        this.state.w59 = this.state.w115 ^ this.state.w59;
        this.state.w118 = this.state.w87 & this.state.w118;
        this.state.w118 = this.state.w119 ^ this.state.w118;
        this.state.w96 = this.state.w118 ^ this.state.w96;
        this.state.w118 = this.state.w87 & ~this.state.w115;
        this.state.w118 = this.state.w91 ^ this.state.w118;
        this.state.w120 = this.state.w118 ^ this.state.w120;
        this.state.w73 = this.state.w118 ^ this.state.w73;
        this.state.w73 = this.state.w73 & ~this.state.w106;
        this.state.w99 = this.state.w99 | this.state.w87;
        this.state.w99 = this.state.w119 ^ this.state.w99;
        this.state.w99 = this.state.w98 | this.state.w99;
        this.state.w99 = this.state.w101 ^ this.state.w99;
        this.state.w99 = this.state.w112 & this.state.w99;
        this.state.w99 = this.state.w96 ^ this.state.w99;
        this.state.w121 = this.state.w99 ^ this.state.w121;
        this.state.w99 = this.state.w87 & this.state.w104;
        this.state.w99 = this.state.w105 ^ this.state.w99;
        this.state.w105 = this.state.w90 & ~this.state.w99;
        this.state.w105 = this.state.w118 ^ this.state.w105;
        this.state.w105 = this.state.w105 & ~this.state.w106;
        this.state.w105 = this.state.w75 ^ this.state.w105;
        this.state.w105 = this.state.w114 | this.state.w105;
        this.state.w99 = this.state.w90 | this.state.w99;
        this.state.w99 = this.state.w62 ^ this.state.w99;
        this.state.w99 = this.state.w106 | this.state.w99;
        this.state.w99 = this.state.w120 ^ this.state.w99;
        this.state.w99 = this.state.w99 & ~this.state.w114;
        this.state.w120 = this.state.w87 & ~this.state.w88;
        this.state.w120 = this.state.w90 | this.state.w120;
        this.state.w120 = this.state.w59 ^ this.state.w120;
        this.state.w83 = this.state.w120 ^ this.state.w83;
        this.state.w100 = this.state.w83 ^ this.state.w100;
        this.state.w122 = this.state.w100 ^ this.state.w122;
        this.state.w100 = this.state.w122 ^ this.state.w80;
        this.state.w83 = this.state.w100 & ~this.state.w7;
        this.state.w120 = this.state.w80 & ~this.state.w122;
        this.state.w59 = this.state.w120 & this.state.w7;
        this.state.w62 = this.state.w80 & ~this.state.w122;
        this.state.w75 = this.state.w80 & this.state.w122;
        this.state.w75 = this.state.w122 ^ this.state.w75;
        this.state.w83 = this.state.w75 ^ this.state.w83;
        this.state.w83 = this.state.w42 & ~this.state.w83;
        this.state.w109 = this.state.w87 & ~this.state.w109;
        this.state.w109 = this.state.w108 ^ this.state.w109;
        this.state.w109 = this.state.w98 | this.state.w109;
        this.state.w109 = this.state.w107 ^ this.state.w109;
        this.state.w109 = this.state.w112 & ~this.state.w109;
        this.state.w109 = this.state.w116 ^ this.state.w109;
        this.state.w123 = this.state.w109 ^ this.state.w123;
        this.state.w4 = this.state.w4 & this.state.w123;
        this.state.w4 = this.state.w11 ^ this.state.w4;
        this.state.w4 = this.state.w72 & ~this.state.w4;
        this.state.w17 = this.state.w123 | this.state.w17;
        this.state.w17 = this.state.w11 ^ this.state.w17;
        this.state.w25 = this.state.w17 ^ this.state.w25;
        this.state.w15 = this.state.w15 & ~this.state.w123;
        this.state.w15 = this.state.w21 ^ this.state.w15;
        this.state.w15 = this.state.w72 & this.state.w15;
        this.state.w17 = this.state.w18 & this.state.w123;
        this.state.w17 = this.state.w13 ^ this.state.w17;
        this.state.w4 = this.state.w17 ^ this.state.w4;
        this.state.w4 = this.state.w42 & ~this.state.w4;
        this.state.w4 = this.state.w25 ^ this.state.w4;
        this.state.w124 = this.state.w4 ^ this.state.w124;
        this.state.w4 = this.state.w123 & this.state.w21;
        this.state.w4 = this.state.w7 ^ this.state.w4;
        this.state.w27 = this.state.w123 & ~this.state.w27;
        this.state.w27 = this.state.w125 ^ this.state.w27;
        this.state.w27 = this.state.w72 & ~this.state.w27;
        this.state.w23 = this.state.w23 & this.state.w123;
        this.state.w23 = this.state.w20 ^ this.state.w23;
        this.state.w23 = this.state.w72 & ~this.state.w23;
        this.state.w23 = this.state.w4 ^ this.state.w23;
        this.state.w4 = this.state.w22 & this.state.w123;
        this.state.w4 = this.state.w24 ^ this.state.w4;
        this.state.w4 = this.state.w72 & this.state.w4;
        this.state.w24 = this.state.w123 | this.state.w7;
        this.state.w24 = this.state.w14 ^ this.state.w24;
        this.state.w20 = this.state.w123 & ~this.state.w14;
        this.state.w20 = this.state.w10 ^ this.state.w20;
        this.state.w20 = this.state.w72 & this.state.w20;
        this.state.w20 = this.state.w24 ^ this.state.w20;
        this.state.w26 = this.state.w26 & ~this.state.w123;
        this.state.w26 = this.state.w21 ^ this.state.w26;
        this.state.w18 = this.state.w123 & ~this.state.w18;
        this.state.w18 = this.state.w7 ^ this.state.w18;
        this.state.w27 = this.state.w18 ^ this.state.w27;
        this.state.w27 = this.state.w42 & ~this.state.w27;
        this.state.w27 = this.state.w20 ^ this.state.w27;
        this.state.w27 = this.state.w27 ^ this.state.w112;
        this.state.w16 = this.state.w123 & ~this.state.w16;
        this.state.w16 = this.state.w14 ^ this.state.w16;
        this.state.w15 = this.state.w16 ^ this.state.w15;
        this.state.w8 = this.state.w8 & this.state.w123;
        this.state.w8 = this.state.w12 ^ this.state.w8;
        this.state.w4 = this.state.w8 ^ this.state.w4;
        this.state.w4 = this.state.w42 & ~this.state.w4;
        this.state.w4 = this.state.w23 ^ this.state.w4;
        this.state.w126 = this.state.w4 ^ this.state.w126;
        this.state.w22 = this.state.w22 & this.state.w123;
        this.state.w22 = this.state.w19 ^ this.state.w22;
        this.state.w22 = this.state.w72 & ~this.state.w22;
        this.state.w22 = this.state.w26 ^ this.state.w22;
        this.state.w22 = this.state.w42 & this.state.w22;
        this.state.w22 = this.state.w15 ^ this.state.w22;
        this.state.w60 = this.state.w22 ^ this.state.w60;
        this.state.w102 = this.state.w87 & ~this.state.w102;
        this.state.w102 = this.state.w103 ^ this.state.w102;
        this.state.w102 = this.state.w102 & ~this.state.w98;
        this.state.w103 = this.state.w87 & ~this.state.w104;
        this.state.w103 = this.state.w115 ^ this.state.w103;
        this.state.w103 = this.state.w103 & this.state.w90;
        this.state.w103 = this.state.w85 ^ this.state.w103;
        this.state.w85 = this.state.w87 & ~this.state.w3;
        this.state.w85 = this.state.w93 ^ this.state.w85;
        this.state.w97 = this.state.w85 ^ this.state.w97;
        this.state.w73 = this.state.w97 ^ this.state.w73;
        this.state.w99 = this.state.w73 ^ this.state.w99;
        this.state.w44 = this.state.w99 ^ this.state.w44;
        this.state.w93 = this.state.w87 & this.state.w93;
        this.state.w93 = this.state.w104 ^ this.state.w93;
        this.state.w93 = this.state.w90 | this.state.w93;
        this.state.w93 = this.state.w81 ^ this.state.w93;
        this.state.w93 = this.state.w93 & ~this.state.w106;
        this.state.w93 = this.state.w103 ^ this.state.w93;
        this.state.w105 = this.state.w93 ^ this.state.w105;
        this.state.w127 = this.state.w105 ^ this.state.w127;
        this.state.w105 = this.state.w127 | this.state.w128;
        this.state.w93 = this.state.w129 & ~this.state.w127;
        // First rewrite of w88. It now holds w130 ^ (w87 & ~w88) and flows through w86 into w63
        // and finally w131.
        this.state.w88 = this.state.w87 & ~this.state.w88;
        this.state.w88 = this.state.w130 ^ this.state.w88;
        this.state.w86 = this.state.w88 ^ this.state.w86;
        this.state.w86 = this.state.w106 | this.state.w86;
        this.state.w86 = this.state.w92 ^ this.state.w86;
        this.state.w63 = this.state.w86 ^ this.state.w63;
        this.state.w131 = this.state.w63 ^ this.state.w131;
        this.state.w63 = this.state.w131 & ~this.state.w67;
        this.state.w86 = this.state.w131 & this.state.w67;
        this.state.w86 = this.state.w36 ^ this.state.w86;
        this.state.w92 = this.state.w131 & this.state.w66;
        this.state.w88 = this.state.w131 & this.state.w67;
        this.state.w88 = this.state.w52 ^ this.state.w88;
        this.state.w130 = this.state.w5 & ~this.state.w131;
        this.state.w103 = this.state.w131 & ~this.state.w6;
        this.state.w81 = this.state.w131 & this.state.w61;
        this.state.w81 = this.state.w66 ^ this.state.w81;
        this.state.w99 = this.state.w131 & ~this.state.w67;
        this.state.w99 = this.state.w66 ^ this.state.w99;
        this.state.w73 = this.state.w131 & ~this.state.w36;
        this.state.w73 = this.state.w52 ^ this.state.w73;
        this.state.w97 = this.state.w65 ^ this.state.w131;
        this.state.w85 = this.state.w131 | this.state.w5;
        this.state.w115 = this.state.w85 & ~this.state.w5;
        this.state.w22 = this.state.w6 | this.state.w85;
        this.state.w15 = this.state.w85 & ~this.state.w6;
        this.state.w26 = this.state.w131 & this.state.w5;
        this.state.w19 = this.state.w5 & ~this.state.w26;
        this.state.w4 = this.state.w19 & ~this.state.w6;
        this.state.w23 = this.state.w6 | this.state.w19;
        this.state.w8 = this.state.w52 ^ this.state.w131;
        this.state.w12 = this.state.w131 & this.state.w67;
        this.state.w16 = this.state.w131 ^ this.state.w5;
        this.state.w14 = this.state.w131 & ~this.state.w66;
        this.state.w14 = this.state.w67 ^ this.state.w14;
        this.state.w65 = this.state.w131 & ~this.state.w65;
        this.state.w65 = this.state.w36 ^ this.state.w65;
        this.state.w20 = this.state.w131 & this.state.w61;
        this.state.w20 = this.state.w67 ^ this.state.w20;
        this.state.w18 = this.state.w131 & ~this.state.w5;
        this.state.w18 = this.state.w18 & ~this.state.w6;
        this.state.w21 = this.state.w131 & this.state.w64;
        this.state.w21 = this.state.w66 ^ this.state.w21;
        this.state.w24 = this.state.w131 & this.state.w67;
        this.state.w24 = this.state.w66 ^ this.state.w24;
        this.state.w66 = this.state.w87 & ~this.state.w104;
        this.state.w66 = this.state.w111 ^ this.state.w66;
        this.state.w102 = this.state.w66 ^ this.state.w102;
        this.state.w95 = this.state.w102 ^ this.state.w95;
        this.state.w132 = this.state.w95 ^ this.state.w132;
        this.state.w95 = this.state.w132 & ~this.state.w67;
        this.state.w95 = this.state.w86 ^ this.state.w95;
        this.state.w20 = this.state.w20 & ~this.state.w132;
        this.state.w20 = this.state.w8 ^ this.state.w20;
        this.state.w8 = this.state.w92 & ~this.state.w132;
        this.state.w8 = this.state.w36 ^ this.state.w8;
        this.state.w8 = this.state.w8 & ~this.state.w133;
        this.state.w21 = this.state.w21 & ~this.state.w132;
        this.state.w21 = this.state.w12 ^ this.state.w21;
        this.state.w52 = this.state.w52 | this.state.w132;
        this.state.w52 = this.state.w88 ^ this.state.w52;
        this.state.w52 = this.state.w52 & ~this.state.w133;
        this.state.w88 = this.state.w24 & ~this.state.w132;
        this.state.w88 = this.state.w61 ^ this.state.w88;
        this.state.w88 = this.state.w88 & ~this.state.w133;
        this.state.w61 = this.state.w64 & ~this.state.w132;
        this.state.w61 = this.state.w24 ^ this.state.w61;
        this.state.w61 = this.state.w61 & ~this.state.w133;
        this.state.w61 = this.state.w21 ^ this.state.w61;
        this.state.w61 = this.state.w134 & ~this.state.w61;
        this.state.w21 = this.state.w132 & ~this.state.w67;
        this.state.w21 = this.state.w64 ^ this.state.w21;
        this.state.w64 = this.state.w81 & ~this.state.w132;
        this.state.w64 = this.state.w65 ^ this.state.w64;
        this.state.w88 = this.state.w64 ^ this.state.w88;
        this.state.w88 = this.state.w134 & ~this.state.w88;
        this.state.w64 = this.state.w82 & ~this.state.w132;
        this.state.w65 = this.state.w132 | this.state.w97;
        this.state.w65 = this.state.w65 & ~this.state.w133;
        this.state.w73 = this.state.w73 | this.state.w132;
        this.state.w73 = this.state.w99 ^ this.state.w73;
        this.state.w73 = this.state.w133 | this.state.w73;
        this.state.w73 = this.state.w95 ^ this.state.w73;
        this.state.w61 = this.state.w73 ^ this.state.w61;
        this.state.w135 = this.state.w61 ^ this.state.w135;
        this.state.w61 = this.state.w132 & this.state.w63;
        this.state.w61 = this.state.w61 & ~this.state.w133;
        this.state.w61 = this.state.w21 ^ this.state.w61;
        this.state.w61 = this.state.w134 & ~this.state.w61;
        this.state.w21 = this.state.w14 & ~this.state.w132;
        this.state.w21 = this.state.w86 ^ this.state.w21;
        this.state.w65 = this.state.w21 ^ this.state.w65;
        this.state.w88 = this.state.w65 ^ this.state.w88;
        this.state.w136 = this.state.w88 ^ this.state.w136;
        this.state.w92 = this.state.w132 & ~this.state.w92;
        this.state.w92 = this.state.w14 ^ this.state.w92;
        this.state.w8 = this.state.w92 ^ this.state.w8;
        this.state.w97 = this.state.w132 & ~this.state.w97;
        this.state.w97 = this.state.w86 ^ this.state.w97;
        this.state.w52 = this.state.w97 ^ this.state.w52;
        this.state.w52 = this.state.w134 & ~this.state.w52;
        this.state.w52 = this.state.w8 ^ this.state.w52;
        this.state.w137 = this.state.w52 ^ this.state.w137;
        this.state.w63 = this.state.w132 & this.state.w63;
        this.state.w63 = this.state.w81 ^ this.state.w63;
        this.state.w63 = this.state.w133 | this.state.w63;
        this.state.w63 = this.state.w20 ^ this.state.w63;
        this.state.w61 = this.state.w63 ^ this.state.w61;
        this.state.w138 = this.state.w61 ^ this.state.w138;
        this.state.w61 = this.state.w27 | this.state.w138;
        this.state.w63 = this.state.w27 ^ this.state.w138;
        this.state.w20 = this.state.w27 & ~this.state.w138;
        this.state.w81 = this.state.w20 | this.state.w138;
        this.state.w52 = this.state.w138 & ~this.state.w27;
        this.state.w8 = this.state.w138 & ~this.state.w52;
        this.state.w97 = this.state.w138 & this.state.w27;
        this.state.w139 = this.state.w43 ^ this.state.w139;
        this.state.w140 = this.state.w139 ^ this.state.w140;
        this.state.w140 = this.state.w84 & ~this.state.w140;
        this.state.w140 = this.state.w141 ^ this.state.w140;
        this.state.w142 = this.state.w140 ^ this.state.w142;
        this.state.w143 = this.state.w142 ^ this.state.w143;
        this.state.w142 = this.state.w143 & ~this.state.w98;
        this.state.w140 = this.state.w142 & ~this.state.w144;
        this.state.w142 = this.state.w142 & ~this.state.w144;
        this.state.w141 = this.state.w98 | this.state.w143;
        this.state.w139 = this.state.w144 | this.state.w141;
        this.state.w139 = this.state.w141 ^ this.state.w139;
        this.state.w145 = this.state.w139 ^ this.state.w145;
        this.state.w145 = this.state.w146 | this.state.w145;
        this.state.w139 = this.state.w141 & ~this.state.w98;
        this.state.w139 = this.state.w144 | this.state.w139;
        this.state.w142 = this.state.w141 ^ this.state.w142;
        this.state.w142 = this.state.w112 & ~this.state.w142;
        this.state.w142 = this.state.w98 ^ this.state.w142;
        this.state.w147 = this.state.w142 ^ this.state.w147;
        this.state.w147 = this.state.w148 | this.state.w147;
        this.state.w142 = this.state.w98 & ~this.state.w143;
        this.state.w149 = this.state.w142 ^ this.state.w149;
        this.state.w149 = this.state.w112 & this.state.w149;
        this.state.w145 = this.state.w149 ^ this.state.w145;
        this.state.w145 = this.state.w145 & ~this.state.w148;
        this.state.w149 = this.state.w142 & ~this.state.w144;
        this.state.w149 = this.state.w149 & ~this.state.w112;
        this.state.w149 = this.state.w146 | this.state.w149;
        this.state.w142 = this.state.w142 & ~this.state.w144;
        this.state.w142 = this.state.w141 ^ this.state.w142;
        this.state.w150 = this.state.w142 ^ this.state.w150;
        this.state.w150 = this.state.w146 | this.state.w150;
        this.state.w142 = this.state.w143 ^ this.state.w98;
        this.state.w43 = this.state.w144 | this.state.w142;
        this.state.w43 = this.state.w141 ^ this.state.w43;
        this.state.w86 = this.state.w112 & ~this.state.w43;
        this.state.w140 = this.state.w142 ^ this.state.w140;
        this.state.w140 = this.state.w112 | this.state.w140;
        this.state.w92 = this.state.w143 & this.state.w98;
        this.state.w151 = this.state.w92 ^ this.state.w151;
        this.state.w151 = this.state.w146 | this.state.w151;
        this.state.w14 = this.state.w92 & ~this.state.w144;
        this.state.w14 = this.state.w141 ^ this.state.w14;
        this.state.w14 = this.state.w146 | this.state.w14;
        this.state.w88 = this.state.w144 | this.state.w92;
        this.state.w88 = this.state.w92 ^ this.state.w88;
        this.state.w152 = this.state.w88 ^ this.state.w152;
        this.state.w152 = this.state.w146 | this.state.w152;
        this.state.w88 = this.state.w92 & this.state.w112;
        this.state.w65 = this.state.w144 | this.state.w92;
        this.state.w65 = this.state.w142 ^ this.state.w65;
        this.state.w88 = this.state.w65 ^ this.state.w88;
        this.state.w149 = this.state.w88 ^ this.state.w149;
        this.state.w88 = this.state.w98 & ~this.state.w92;
        this.state.w65 = this.state.w144 | this.state.w88;
        this.state.w65 = this.state.w112 & ~this.state.w65;
        this.state.w21 = this.state.w144 | this.state.w88;
        this.state.w21 = this.state.w141 ^ this.state.w21;
        this.state.w65 = this.state.w21 ^ this.state.w65;
        this.state.w14 = this.state.w65 ^ this.state.w14;
        this.state.w14 = this.state.w14 & ~this.state.w148;
        this.state.w139 = this.state.w88 ^ this.state.w139;
        this.state.w153 = this.state.w139 ^ this.state.w153;
        this.state.w151 = this.state.w153 ^ this.state.w151;
        this.state.w147 = this.state.w151 ^ this.state.w147;
        this.state.w154 = this.state.w147 ^ this.state.w154;
        this.state.w147 = this.state.w115 ^ this.state.w154;
        this.state.w151 = this.state.w6 | this.state.w147;
        this.state.w153 = this.state.w147 & this.state.w6;
        this.state.w153 = this.state.w147 ^ this.state.w153;
        this.state.w153 = this.state.w67 & ~this.state.w153;
        this.state.w147 = this.state.w154 & ~this.state.w26;
        this.state.w147 = this.state.w85 ^ this.state.w147;
        this.state.w103 = this.state.w147 ^ this.state.w103;
        this.state.w103 = this.state.w67 & ~this.state.w103;
        this.state.w88 = this.state.w154 & this.state.w16;
        this.state.w88 = this.state.w85 ^ this.state.w88;
        this.state.w88 = this.state.w6 | this.state.w88;
        this.state.w65 = this.state.w154 & ~this.state.w85;
        this.state.w65 = this.state.w130 ^ this.state.w65;
        this.state.w151 = this.state.w65 ^ this.state.w151;
        this.state.w151 = this.state.w67 & ~this.state.w151;
        this.state.w65 = this.state.w154 & this.state.w131;
        this.state.w88 = this.state.w65 ^ this.state.w88;
        this.state.w151 = this.state.w88 ^ this.state.w151;
        this.state.w151 = this.state.w9 & this.state.w151;
        this.state.w88 = this.state.w154 & ~this.state.w26;
        this.state.w88 = this.state.w130 ^ this.state.w88;
        this.state.w18 = this.state.w88 ^ this.state.w18;
        this.state.w103 = this.state.w18 ^ this.state.w103;
        this.state.w103 = this.state.w9 & this.state.w103;
        this.state.w18 = this.state.w154 & this.state.w131;
        this.state.w18 = this.state.w5 ^ this.state.w18;
        this.state.w4 = this.state.w18 ^ this.state.w4;
        this.state.w4 = this.state.w67 & this.state.w4;
        this.state.w18 = this.state.w154 & ~this.state.w85;
        this.state.w18 = this.state.w115 ^ this.state.w18;
        this.state.w4 = this.state.w18 ^ this.state.w4;
        this.state.w4 = this.state.w9 & ~this.state.w4;
        this.state.w16 = this.state.w154 & ~this.state.w16;
        this.state.w16 = this.state.w26 ^ this.state.w16;
        this.state.w15 = this.state.w16 ^ this.state.w15;
        this.state.w16 = this.state.w154 & this.state.w85;
        this.state.w16 = this.state.w19 ^ this.state.w16;
        this.state.w23 = this.state.w16 ^ this.state.w23;
        this.state.w23 = this.state.w67 & this.state.w23;
        this.state.w1 = this.state.w16 ^ this.state.w1;
        this.state.w2 = this.state.w1 ^ this.state.w2;
        this.state.w4 = this.state.w2 ^ this.state.w4;
        this.state.w4 = this.state.w4 ^ this.state.w144;
        this.state.w2 = this.state.w154 & this.state.w131;
        this.state.w2 = this.state.w131 ^ this.state.w2;
        this.state.w2 = this.state.w2 & this.state.w6;
        this.state.w2 = this.state.w67 & ~this.state.w2;
        this.state.w2 = this.state.w15 ^ this.state.w2;
        this.state.w15 = this.state.w154 & ~this.state.w85;
        this.state.w15 = this.state.w85 ^ this.state.w15;
        this.state.w22 = this.state.w15 ^ this.state.w22;
        this.state.w22 = this.state.w67 & this.state.w22;
        this.state.w22 = this.state.w9 & ~this.state.w22;
        this.state.w22 = this.state.w2 ^ this.state.w22;
        this.state.w39 = this.state.w22 ^ this.state.w39;
        this.state.w22 = this.state.w39 & ~this.state.w136;
        this.state.w2 = this.state.w39 & ~this.state.w136;
        this.state.w15 = this.state.w39 & ~this.state.w136;
        this.state.w85 = this.state.w136 | this.state.w39;
        this.state.w85 = this.state.w39 ^ this.state.w85;
        this.state.w1 = this.state.w136 | this.state.w39;
        this.state.w16 = this.state.w154 & ~this.state.w131;
        this.state.w16 = this.state.w115 ^ this.state.w16;
        this.state.w115 = this.state.w16 ^ this.state.w6;
        this.state.w23 = this.state.w115 ^ this.state.w23;
        this.state.w103 = this.state.w23 ^ this.state.w103;
        this.state.w57 = this.state.w103 ^ this.state.w57;
        this.state.w103 = this.state.w137 | this.state.w57;
        this.state.w23 = this.state.w57 & this.state.w137;
        this.state.w115 = this.state.w57 ^ this.state.w137;
        this.state.w19 = this.state.w137 & ~this.state.w57;
        this.state.w26 = this.state.w137 & ~this.state.w19;
        this.state.w18 = this.state.w57 & ~this.state.w137;
        this.state.w88 = this.state.w137 | this.state.w18;
        this.state.w16 = this.state.w6 | this.state.w16;
        this.state.w16 = this.state.w147 ^ this.state.w16;
        this.state.w153 = this.state.w16 ^ this.state.w153;
        this.state.w151 = this.state.w153 ^ this.state.w151;
        this.state.w90 = this.state.w151 ^ this.state.w90;
        this.state.w139 = this.state.w112 | this.state.w139;
        this.state.w139 = this.state.w43 ^ this.state.w139;
        this.state.w139 = this.state.w139 & ~this.state.w146;
        this.state.w92 = this.state.w112 | this.state.w92;
        this.state.w152 = this.state.w92 ^ this.state.w152;
        this.state.w152 = this.state.w148 | this.state.w152;
        this.state.w152 = this.state.w149 ^ this.state.w152;
        this.state.w84 = this.state.w152 ^ this.state.w84;
        this.state.w152 = this.state.w84 & ~this.state.w80;
        this.state.w149 = this.state.w152 & ~this.state.w155;
        this.state.w149 = this.state.w84 ^ this.state.w149;
        this.state.w92 = this.state.w79 | this.state.w149;
        this.state.w92 = this.state.w84 ^ this.state.w92;
        this.state.w92 = this.state.w156 | this.state.w92;
        this.state.w112 = this.state.w152 & ~this.state.w79;
        this.state.w43 = this.state.w152 & ~this.state.w79;
        this.state.w157 = this.state.w84 & ~this.state.w157;
        this.state.w157 = this.state.w158 ^ this.state.w157;
        this.state.w158 = this.state.w44 & this.state.w157;
        this.state.w151 = this.state.w84 | this.state.w159;
        this.state.w151 = this.state.w151 & ~this.state.w44;
        this.state.w151 = this.state.w157 ^ this.state.w151;
        this.state.w157 = this.state.w80 & ~this.state.w84;
        this.state.w153 = this.state.w157 & ~this.state.w155;
        this.state.w16 = this.state.w153 & ~this.state.w79;
        this.state.w153 = this.state.w79 | this.state.w153;
        this.state.w160 = this.state.w84 | this.state.w160;
        this.state.w160 = this.state.w161 ^ this.state.w160;
        this.state.w158 = this.state.w160 ^ this.state.w158;
        this.state.w160 = this.state.w80 | this.state.w84;
        this.state.w147 = this.state.w155 | this.state.w160;
        this.state.w130 = this.state.w79 | this.state.w160;
        this.state.w130 = this.state.w160 ^ this.state.w130;
        this.state.w65 = this.state.w160 & ~this.state.w155;
        this.state.w65 = this.state.w80 ^ this.state.w65;
        this.state.w43 = this.state.w65 ^ this.state.w43;
        this.state.w43 = this.state.w156 | this.state.w43;
        this.state.w65 = this.state.w160 & ~this.state.w155;
        this.state.w21 = this.state.w160 & ~this.state.w155;
        this.state.w141 = this.state.w160 & ~this.state.w84;
        this.state.w73 = this.state.w155 | this.state.w141;
        this.state.w73 = this.state.w152 ^ this.state.w73;
        this.state.w95 = this.state.w160 & ~this.state.w155;
        this.state.w95 = this.state.w79 | this.state.w95;
        this.state.w162 = this.state.w84 & this.state.w162;
        this.state.w162 = this.state.w44 & ~this.state.w162;
        this.state.w99 = this.state.w80 & this.state.w84;
        this.state.w24 = this.state.w99 & ~this.state.w155;
        this.state.w24 = this.state.w84 ^ this.state.w24;
        this.state.w12 = this.state.w79 | this.state.w24;
        this.state.w24 = this.state.w24 & this.state.w79;
        this.state.w24 = this.state.w84 ^ this.state.w24;
        this.state.w24 = this.state.w156 | this.state.w24;
        this.state.w102 = this.state.w84 & ~this.state.w99;
        this.state.w66 = this.state.w155 | this.state.w102;
        this.state.w66 = this.state.w160 ^ this.state.w66;
        this.state.w153 = this.state.w66 ^ this.state.w153;
        this.state.w92 = this.state.w153 ^ this.state.w92;
        this.state.w21 = this.state.w102 ^ this.state.w21;
        this.state.w77 = this.state.w21 ^ this.state.w77;
        this.state.w77 = this.state.w77 & ~this.state.w156;
        this.state.w77 = this.state.w130 ^ this.state.w77;
        this.state.w77 = this.state.w113 & ~this.state.w77;
        this.state.w16 = this.state.w99 ^ this.state.w16;
        this.state.w130 = this.state.w99 & ~this.state.w155;
        this.state.w130 = this.state.w157 ^ this.state.w130;
        this.state.w157 = this.state.w155 | this.state.w84;
        this.state.w157 = this.state.w160 ^ this.state.w157;
        this.state.w157 = this.state.w79 & ~this.state.w157;
        this.state.w157 = this.state.w84 ^ this.state.w157;
        this.state.w157 = this.state.w157 & ~this.state.w156;
        this.state.w163 = this.state.w163 & ~this.state.w84;
        this.state.w164 = this.state.w84 & this.state.w164;
        this.state.w164 = this.state.w165 ^ this.state.w164;
        this.state.w164 = this.state.w44 & this.state.w164;
        this.state.w164 = this.state.w166 ^ this.state.w164;
        this.state.w164 = this.state.w79 | this.state.w164;
        this.state.w164 = this.state.w158 ^ this.state.w164;
        this.state.w49 = this.state.w164 ^ this.state.w49;
        this.state.w164 = this.state.w49 & ~this.state.w26;
        this.state.w164 = this.state.w57 ^ this.state.w164;
        this.state.w164 = this.state.w60 | this.state.w164;
        this.state.w158 = this.state.w49 & ~this.state.w18;
        this.state.w166 = this.state.w80 ^ this.state.w84;
        this.state.w165 = this.state.w166 & ~this.state.w155;
        this.state.w165 = this.state.w99 ^ this.state.w165;
        this.state.w12 = this.state.w165 ^ this.state.w12;
        this.state.w24 = this.state.w12 ^ this.state.w24;
        this.state.w147 = this.state.w166 ^ this.state.w147;
        this.state.w95 = this.state.w147 ^ this.state.w95;
        this.state.w43 = this.state.w95 ^ this.state.w43;
        this.state.w77 = this.state.w43 ^ this.state.w77;
        this.state.w167 = this.state.w77 ^ this.state.w167;
        this.state.w77 = this.state.w167 & this.state.w27;
        this.state.w77 = this.state.w27 ^ this.state.w77;
        this.state.w43 = this.state.w61 ^ this.state.w167;
        this.state.w95 = this.state.w167 & this.state.w27;
        this.state.w95 = this.state.w138 ^ this.state.w95;
        this.state.w147 = this.state.w167 & this.state.w52;
        this.state.w12 = this.state.w167 & ~this.state.w27;
        this.state.w12 = this.state.w27 ^ this.state.w12;
        this.state.w165 = this.state.w167 & this.state.w138;
        this.state.w165 = this.state.w52 ^ this.state.w165;
        this.state.w99 = this.state.w167 & this.state.w20;
        this.state.w99 = this.state.w81 ^ this.state.w99;
        this.state.w81 = this.state.w167 & this.state.w81;
        this.state.w81 = this.state.w97 ^ this.state.w81;
        this.state.w160 = this.state.w167 & ~this.state.w63;
        this.state.w160 = this.state.w52 ^ this.state.w160;
        this.state.w21 = this.state.w167 & ~this.state.w27;
        this.state.w21 = this.state.w138 ^ this.state.w21;
        this.state.w102 = this.state.w167 & ~this.state.w27;
        this.state.w102 = this.state.w20 ^ this.state.w102;
        this.state.w153 = this.state.w167 & this.state.w63;
        this.state.w153 = this.state.w63 ^ this.state.w153;
        this.state.w66 = this.state.w167 & ~this.state.w61;
        this.state.w66 = this.state.w97 ^ this.state.w66;
        this.state.w97 = this.state.w167 & this.state.w27;
        this.state.w97 = this.state.w20 ^ this.state.w97;
        this.state.w20 = this.state.w166 & ~this.state.w155;
        this.state.w20 = this.state.w152 ^ this.state.w20;
        this.state.w112 = this.state.w20 ^ this.state.w112;
        this.state.w112 = this.state.w112 & ~this.state.w156;
        this.state.w112 = this.state.w113 & ~this.state.w112;
        this.state.w20 = this.state.w79 | this.state.w166;
        this.state.w20 = this.state.w149 ^ this.state.w20;
        this.state.w20 = this.state.w20 & ~this.state.w156;
        this.state.w20 = this.state.w16 ^ this.state.w20;
        this.state.w20 = this.state.w113 & this.state.w20;
        this.state.w20 = this.state.w92 ^ this.state.w20;
        this.state.w168 = this.state.w20 ^ this.state.w168;
        this.state.w65 = this.state.w166 ^ this.state.w65;
        this.state.w65 = this.state.w79 | this.state.w65;
        this.state.w65 = this.state.w73 ^ this.state.w65;
        this.state.w157 = this.state.w65 ^ this.state.w157;
        this.state.w112 = this.state.w157 ^ this.state.w112;
        this.state.w146 = this.state.w112 ^ this.state.w146;
        this.state.w169 = this.state.w169 & ~this.state.w84;
        this.state.w170 = this.state.w84 & this.state.w170;
        this.state.w170 = this.state.w44 & this.state.w170;
        this.state.w171 = this.state.w84 & ~this.state.w171;
        this.state.w171 = this.state.w172 ^ this.state.w171;
        this.state.w171 = this.state.w44 & this.state.w171;
        this.state.w171 = this.state.w163 ^ this.state.w171;
        this.state.w171 = this.state.w79 | this.state.w171;
        this.state.w173 = this.state.w84 & this.state.w173;
        this.state.w173 = this.state.w174 ^ this.state.w173;
        this.state.w173 = this.state.w44 & this.state.w173;
        this.state.w173 = this.state.w169 ^ this.state.w173;
        this.state.w173 = this.state.w79 | this.state.w173;
        this.state.w173 = this.state.w151 ^ this.state.w173;
        this.state.w87 = this.state.w173 ^ this.state.w87;
        this.state.w173 = this.state.w79 | this.state.w84;
        this.state.w173 = this.state.w130 ^ this.state.w173;
        this.state.w173 = this.state.w156 | this.state.w173;
        this.state.w175 = this.state.w84 & ~this.state.w175;
        this.state.w175 = this.state.w176 ^ this.state.w175;
        this.state.w176 = this.state.w155 | this.state.w84;
        this.state.w176 = this.state.w79 | this.state.w176;
        this.state.w176 = this.state.w141 ^ this.state.w176;
        this.state.w173 = this.state.w176 ^ this.state.w173;
        this.state.w173 = this.state.w113 & ~this.state.w173;
        this.state.w173 = this.state.w24 ^ this.state.w173;
        this.state.w106 = this.state.w173 ^ this.state.w106;
        this.state.w173 = this.state.w39 | this.state.w106;
        this.state.w24 = this.state.w136 | this.state.w173;
        this.state.w173 = this.state.w136 | this.state.w173;
        this.state.w173 = this.state.w106 ^ this.state.w173;
        this.state.w176 = this.state.w106 ^ this.state.w39;
        this.state.w141 = this.state.w136 | this.state.w176;
        this.state.w130 = this.state.w176 & ~this.state.w136;
        this.state.w151 = this.state.w176 ^ this.state.w136;
        this.state.w169 = this.state.w39 & ~this.state.w106;
        this.state.w174 = this.state.w39 & ~this.state.w169;
        this.state.w174 = this.state.w136 | this.state.w174;
        this.state.w174 = this.state.w169 ^ this.state.w174;
        this.state.w22 = this.state.w169 ^ this.state.w22;
        this.state.w130 = this.state.w169 ^ this.state.w130;
        this.state.w163 = this.state.w106 & this.state.w39;
        this.state.w163 = this.state.w163 ^ this.state.w136;
        this.state.w172 = this.state.w106 & ~this.state.w39;
        this.state.w112 = this.state.w39 | this.state.w172;
        this.state.w141 = this.state.w112 ^ this.state.w141;
        this.state.w112 = this.state.w112 & ~this.state.w136;
        this.state.w112 = this.state.w106 ^ this.state.w112;
        this.state.w157 = this.state.w136 | this.state.w172;
        this.state.w157 = this.state.w176 ^ this.state.w157;
        this.state.w176 = this.state.w172 & ~this.state.w136;
        this.state.w15 = this.state.w172 ^ this.state.w15;
        this.state.w177 = this.state.w84 & ~this.state.w177;
        this.state.w177 = this.state.w129 ^ this.state.w177;
        this.state.w177 = this.state.w44 & ~this.state.w177;
        this.state.w177 = this.state.w175 ^ this.state.w177;
        this.state.w171 = this.state.w177 ^ this.state.w171;
        this.state.w29 = this.state.w171 ^ this.state.w29;
        this.state.w173 = this.state.w173 & ~this.state.w29;
        this.state.w173 = this.state.w151 ^ this.state.w173;
        this.state.w171 = this.state.w85 & this.state.w29;
        this.state.w171 = this.state.w1 ^ this.state.w171;
        this.state.w171 = this.state.w124 & ~this.state.w171;
        this.state.w112 = this.state.w29 | this.state.w112;
        this.state.w2 = this.state.w29 & ~this.state.w2;
        this.state.w2 = this.state.w141 ^ this.state.w2;
        this.state.w85 = this.state.w85 & this.state.w29;
        this.state.w85 = this.state.w24 ^ this.state.w85;
        this.state.w171 = this.state.w85 ^ this.state.w171;
        this.state.w85 = this.state.w169 & ~this.state.w29;
        this.state.w85 = this.state.w169 ^ this.state.w85;
        this.state.w85 = this.state.w124 & ~this.state.w85;
        this.state.w85 = this.state.w2 ^ this.state.w85;
        this.state.w157 = this.state.w29 & ~this.state.w157;
        this.state.w157 = this.state.w151 ^ this.state.w157;
        this.state.w1 = this.state.w29 & ~this.state.w1;
        this.state.w1 = this.state.w130 ^ this.state.w1;
        this.state.w1 = this.state.w124 & ~this.state.w1;
        this.state.w1 = this.state.w112 ^ this.state.w1;
        this.state.w169 = this.state.w29 & ~this.state.w169;
        this.state.w169 = this.state.w106 ^ this.state.w169;
        this.state.w169 = this.state.w124 & ~this.state.w169;
        this.state.w169 = this.state.w173 ^ this.state.w169;
        this.state.w174 = this.state.w174 ^ this.state.w29;
        this.state.w173 = this.state.w29 & ~this.state.w163;
        this.state.w173 = this.state.w106 ^ this.state.w173;
        this.state.w173 = this.state.w173 & this.state.w124;
        this.state.w173 = this.state.w174 ^ this.state.w173;
        this.state.w163 = this.state.w29 | this.state.w163;
        this.state.w163 = this.state.w151 ^ this.state.w163;
        this.state.w163 = this.state.w124 & ~this.state.w163;
        this.state.w151 = this.state.w39 | this.state.w29;
        this.state.w15 = this.state.w15 & this.state.w29;
        this.state.w15 = this.state.w22 ^ this.state.w15;
        this.state.w15 = this.state.w124 & ~this.state.w15;
        this.state.w15 = this.state.w157 ^ this.state.w15;
        this.state.w157 = this.state.w29 & ~this.state.w39;
        this.state.w176 = this.state.w176 & this.state.w29;
        this.state.w176 = this.state.w39 ^ this.state.w176;
        this.state.w163 = this.state.w176 ^ this.state.w163;
        this.state.w176 = this.state.w29 & ~this.state.w39;
        this.state.w178 = this.state.w84 & this.state.w178;
        this.state.w178 = this.state.w179 ^ this.state.w178;
        this.state.w170 = this.state.w178 ^ this.state.w170;
        this.state.w170 = this.state.w170 & ~this.state.w79;
        this.state.w161 = this.state.w84 & ~this.state.w161;
        this.state.w161 = this.state.w180 ^ this.state.w161;
        this.state.w162 = this.state.w161 ^ this.state.w162;
        this.state.w170 = this.state.w162 ^ this.state.w170;
        this.state.w170 = this.state.w170 ^ this.state.w143;
        this.state.w144 = this.state.w143 & ~this.state.w144;
        this.state.w144 = this.state.w142 ^ this.state.w144;
        this.state.w140 = this.state.w144 ^ this.state.w140;
        this.state.w139 = this.state.w140 ^ this.state.w139;
        this.state.w14 = this.state.w139 ^ this.state.w14;
        this.state.w181 = this.state.w14 ^ this.state.w181;
        this.state.w14 = this.state.w122 & ~this.state.w181;
        this.state.w139 = this.state.w80 & this.state.w14;
        this.state.w140 = this.state.w181 & this.state.w122;
        this.state.w142 = this.state.w80 & this.state.w140;
        this.state.w142 = this.state.w14 ^ this.state.w142;
        this.state.w142 = this.state.w7 | this.state.w142;
        this.state.w14 = this.state.w122 | this.state.w181;
        this.state.w14 = this.state.w80 & ~this.state.w14;
        this.state.w14 = this.state.w14 & this.state.w7;
        this.state.w14 = this.state.w100 ^ this.state.w14;
        this.state.w100 = this.state.w181 & ~this.state.w122;
        this.state.w143 = this.state.w80 & this.state.w100;
        this.state.w143 = this.state.w100 ^ this.state.w143;
        this.state.w143 = this.state.w143 & this.state.w7;
        this.state.w139 = this.state.w100 ^ this.state.w139;
        this.state.w162 = this.state.w7 | this.state.w139;
        this.state.w139 = this.state.w139 & this.state.w7;
        this.state.w100 = this.state.w122 | this.state.w100;
        this.state.w161 = this.state.w80 & this.state.w100;
        this.state.w161 = this.state.w140 ^ this.state.w161;
        this.state.w139 = this.state.w161 ^ this.state.w139;
        this.state.w100 = this.state.w100 ^ this.state.w80;
        this.state.w100 = this.state.w7 & this.state.w100;
        this.state.w100 = this.state.w75 ^ this.state.w100;
        this.state.w100 = this.state.w42 & ~this.state.w100;
        this.state.w75 = this.state.w181 & ~this.state.w7;
        this.state.w75 = this.state.w120 ^ this.state.w75;
        this.state.w75 = this.state.w42 & ~this.state.w75;
        this.state.w75 = this.state.w139 ^ this.state.w75;
        this.state.w75 = this.state.w75 & ~this.state.w113;
        this.state.w139 = this.state.w181 ^ this.state.w122;
        this.state.w59 = this.state.w139 ^ this.state.w59;
        this.state.w59 = this.state.w42 & this.state.w59;
        this.state.w59 = this.state.w14 ^ this.state.w59;
        this.state.w14 = this.state.w80 & ~this.state.w139;
        this.state.w14 = this.state.w122 ^ this.state.w14;
        this.state.w120 = this.state.w7 | this.state.w14;
        this.state.w14 = this.state.w7 | this.state.w14;
        this.state.w161 = this.state.w80 & ~this.state.w139;
        this.state.w161 = this.state.w181 ^ this.state.w161;
        this.state.w14 = this.state.w161 ^ this.state.w14;
        this.state.w14 = this.state.w42 & ~this.state.w14;
        this.state.w14 = this.state.w162 ^ this.state.w14;
        this.state.w14 = this.state.w14 & ~this.state.w113;
        this.state.w162 = this.state.w80 & ~this.state.w139;
        this.state.w162 = this.state.w7 | this.state.w162;
        this.state.w140 = this.state.w80 & ~this.state.w181;
        this.state.w140 = this.state.w139 ^ this.state.w140;
        this.state.w140 = this.state.w140 ^ this.state.w7;
        this.state.w62 = this.state.w181 ^ this.state.w62;
        this.state.w142 = this.state.w62 ^ this.state.w142;
        this.state.w83 = this.state.w142 ^ this.state.w83;
        this.state.w14 = this.state.w83 ^ this.state.w14;
        this.state.w104 = this.state.w14 ^ this.state.w104;
        this.state.w95 = this.state.w95 & ~this.state.w104;
        this.state.w14 = this.state.w42 & this.state.w62;
        this.state.w14 = this.state.w140 ^ this.state.w14;
        this.state.w75 = this.state.w14 ^ this.state.w75;
        this.state.w33 = this.state.w75 ^ this.state.w33;
        this.state.w75 = this.state.w33 ^ this.state.w29;
        this.state.w14 = this.state.w39 | this.state.w33;
        this.state.w14 = this.state.w75 ^ this.state.w14;
        this.state.w140 = this.state.w33 & ~this.state.w29;
        this.state.w83 = this.state.w140 & ~this.state.w39;
        this.state.w142 = this.state.w140 & ~this.state.w39;
        this.state.w180 = this.state.w29 | this.state.w140;
        this.state.w178 = this.state.w180 & ~this.state.w39;
        this.state.w179 = this.state.w180 & ~this.state.w39;
        this.state.w179 = this.state.w29 ^ this.state.w179;
        this.state.w176 = this.state.w140 ^ this.state.w176;
        this.state.w22 = this.state.w140 & ~this.state.w39;
        this.state.w22 = this.state.w29 ^ this.state.w22;
        this.state.w174 = this.state.w33 | this.state.w29;
        this.state.w151 = this.state.w174 ^ this.state.w151;
        this.state.w174 = this.state.w33 & ~this.state.w39;
        this.state.w112 = this.state.w29 & ~this.state.w33;
        this.state.w142 = this.state.w112 ^ this.state.w142;
        // w130 = w29 & ~w112 equals w29 & w33, since w112 is w29 & ~w33. For w29=1 and w33=1 it is
        // 1; for w33=0 it is 0.
        this.state.w130 = this.state.w29 & ~this.state.w112;
        this.state.w178 = this.state.w130 ^ this.state.w178;
        this.state.w2 = this.state.w39 | this.state.w130;
        this.state.w2 = this.state.w112 ^ this.state.w2;
        this.state.w24 = this.state.w112 & ~this.state.w39;
        this.state.w24 = this.state.w180 ^ this.state.w24;
        this.state.w180 = this.state.w112 ^ this.state.w39;
        this.state.w141 = this.state.w33 & ~this.state.w39;
        this.state.w141 = this.state.w33 ^ this.state.w141;
        this.state.w177 = this.state.w33 & this.state.w29;
        this.state.w177 = this.state.w177 & ~this.state.w39;
        this.state.w177 = this.state.w130 ^ this.state.w177;
        this.state.w120 = this.state.w62 ^ this.state.w120;
        this.state.w120 = this.state.w42 & this.state.w120;
        this.state.w162 = this.state.w62 ^ this.state.w162;
        this.state.w120 = this.state.w162 ^ this.state.w120;
        this.state.w120 = this.state.w120 | this.state.w113;
        this.state.w120 = this.state.w59 ^ this.state.w120;
        this.state.w182 = this.state.w120 ^ this.state.w182;
        this.state.w120 = this.state.w80 & this.state.w181;
        this.state.w120 = this.state.w139 ^ this.state.w120;
        this.state.w139 = this.state.w7 & this.state.w120;
        this.state.w139 = this.state.w62 ^ this.state.w139;
        this.state.w100 = this.state.w139 ^ this.state.w100;
        this.state.w120 = this.state.w7 & ~this.state.w120;
        this.state.w120 = this.state.w161 ^ this.state.w120;
        this.state.w120 = this.state.w42 & this.state.w120;
        this.state.w120 = this.state.w143 ^ this.state.w120;
        this.state.w120 = this.state.w113 | this.state.w120;
        this.state.w120 = this.state.w100 ^ this.state.w120;
        this.state.w54 = this.state.w120 ^ this.state.w54;
        this.state.w120 = this.state.w54 & this.state.w137;
        this.state.w120 = this.state.w137 ^ this.state.w120;
        this.state.w120 = this.state.w49 & ~this.state.w120;
        this.state.w100 = this.state.w54 & this.state.w18;
        this.state.w100 = this.state.w137 ^ this.state.w100;
        this.state.w143 = this.state.w49 & ~this.state.w100;
        this.state.w100 = this.state.w49 & ~this.state.w100;
        this.state.w161 = this.state.w137 ^ this.state.w54;
        this.state.w161 = this.state.w49 & ~this.state.w161;
        this.state.w139 = this.state.w54 & this.state.w115;
        this.state.w139 = this.state.w115 ^ this.state.w139;
        this.state.w62 = this.state.w49 & ~this.state.w54;
        this.state.w59 = this.state.w54 & this.state.w137;
        this.state.w59 = this.state.w26 ^ this.state.w59;
        this.state.w59 = this.state.w49 & ~this.state.w59;
        this.state.w162 = this.state.w54 & ~this.state.w18;
        this.state.w162 = this.state.w19 ^ this.state.w162;
        this.state.w62 = this.state.w162 ^ this.state.w62;
        this.state.w120 = this.state.w162 ^ this.state.w120;
        this.state.w120 = this.state.w120 & ~this.state.w60;
        this.state.w162 = this.state.w54 & ~this.state.w137;
        this.state.w162 = this.state.w19 ^ this.state.w162;
        this.state.w162 = this.state.w49 & this.state.w162;
        this.state.w130 = this.state.w54 & this.state.w19;
        this.state.w130 = this.state.w19 ^ this.state.w130;
        this.state.w175 = this.state.w54 & ~this.state.w19;
        this.state.w175 = this.state.w57 ^ this.state.w175;
        this.state.w161 = this.state.w175 ^ this.state.w161;
        this.state.w161 = this.state.w161 & ~this.state.w60;
        this.state.w103 = this.state.w54 & ~this.state.w103;
        this.state.w103 = this.state.w103 & ~this.state.w49;
        this.state.w103 = this.state.w60 | this.state.w103;
        this.state.w103 = this.state.w62 ^ this.state.w103;
        this.state.w62 = this.state.w54 & this.state.w57;
        this.state.w62 = this.state.w26 ^ this.state.w62;
        this.state.w62 = this.state.w49 & ~this.state.w62;
        this.state.w175 = this.state.w54 & this.state.w137;
        this.state.w175 = this.state.w49 & ~this.state.w175;
        this.state.w175 = this.state.w139 ^ this.state.w175;
        this.state.w175 = this.state.w175 & ~this.state.w60;
        this.state.w172 = this.state.w54 & ~this.state.w19;
        this.state.w172 = this.state.w137 ^ this.state.w172;
        this.state.w158 = this.state.w172 ^ this.state.w158;
        this.state.w164 = this.state.w158 ^ this.state.w164;
    }
}
