package app.ui;

/**
 * The words the bitsliced cipher rounds (BitsliceRound, CipherRound2, CipherRound3, StateTransform)
 * share and change in place. Nothing in the app runs those rounds.
 */
final class CipherState {
    long s0, s1, s2, s3, s4, s5, s6, s7, s8, s9;
    long s10, s11, s12, s13, s14, s15, s16, s17, s18, s19;
    long s20, s21, s22, s23, s24, s25, s26, s27, s28, s29;
    long s30, s31, s32, s33, s34, s35, s36, s37, s38, s39;
    long s40, s41, s42, s43, s44, s45, s46, s47, s48, s49;
    long s50, s51, s52, s53, s54, s55, s56, s57, s58, s59;
    long s60, s61, s62, s63, s64, s65, s66, s67, s68, s69;
    long s70, s71, s72, s73, s74, s75, s76, s77, s78, s79;
    long s80, s81, s82, s83, s84, s85, s86, s87, s88, s89;
    long s90, s91, s92, s93, s94, s95, s96, s97, s98, s99;
    long s100, s101, s102, s103, s104, s105, s106, s107, s108, s109;
    long s110, s111, s112, s113, s114, s115, s116, s117, s118, s119;
    long s120, s121, s122, s123, s124, s125, s126, s127, s128, s129;
    long s130, s131, s132, s133, s134, s135, s136, s137, s138, s139;
    long s140, s141, s142, s143, s144, s145, s146, s147, s148, s149;
    long s150, s151, s152, s153, s154, s155, s156, s157, s158, s159;
    long w1, w2, w3, w4, w5, w6, w7, w8, w9, w10;
    long w11, w12, w13, w14, w15, w16, w17, w18, w19, w20;
    long w21, w22, w23, w24, w25, w26, w27, w28, w29, w30;
    long w31, w32, w33, w34, w35, w36, w37, w38, w39, w40;
    long w41, w42, w43, w44, w45, w46, w47, w48, w49, w50;
    long w51, w52, w53, w54, w55, w56, w57, w58, w59, w60;
    long w61, w62, w63, w64, w65, w66, w67, w68, w69, w70;
    long w71, w72, w73, w74, w75, w76, w77, w78, w79, w80;
    long w81, w82, w83, w84, w85, w86, w87, w88, w89, w90;
    long w91, w92, w93, w94, w95, w96, w97, w98, w99, w100;
    long w101, w102, w103, w104, w105, w106, w107, w108, w109, w110;
    long w111, w112, w113, w114, w115, w116, w117, w118, w119, w120;
    long w121, w122, w123, w124, w125, w126, w127, w128, w129, w130;
    long w131, w132, w133, w134, w135, w136, w137, w138, w139, w140;
    long w141, w142, w143, w144, w145, w146, w147, w148, w149, w150;
    long w151, w152, w153, w154, w155, w156, w157, w158, w159, w160;
    long w161, w162, w163, w164, w165, w166, w167, w168, w169, w170;
    long w171, w172, w173, w174, w175, w176, w177, w178, w179, w180;
    long w181, w182;
    long x0, x1, x2, x3, x4, x5, x6, x7, x8, x9;
    long x10, x11, x12, x13, x14, x15, x16, x17, x18, x19;
    long x20, x21, x22, x23, x24, x25, x26, x27, x28, x29;
    long x30, x31, x32, x33, x34, x35, x36, x37, x38, x39;
    long x40, x41, x42, x43, x44, x45, x46, x47, x48, x49;
    long x50, x51, x52, x53, x54, x55, x56, x57, x58, x59;
    long x60, x61, x62, x63, x64, x65, x66, x67, x68, x69;
    long x70, x71, x72, x73, x74, x75, x76, x77, x78, x79;
    long x80, x81, x82, x83, x84, x85, x86, x87, x88, x89;
    long x90, x91, x92, x93, x94, x95, x96, x97, x98, x99;
    long x100, x101, x102, x103, x104, x105, x106, x107, x108, x109;
    long x110, x111, x112, x113, x114, x115, x116, x117, x118, x119;
    long x120, x121, x122, x123, x124, x125, x126, x127, x128, x129;
    long x130, x131, x132, x133, x134, x135, x136, x137, x138, x139;
    long x140, x141, x142, x143, x144, x145, x146, x147, x148, x149;
    long x150, x151, x152, x153, x154, x155, x156, x157, x158, x159;
    long x160, x161, x162, x163, x164, x165, x166, x167, x168, x169;
    long x170;
}
