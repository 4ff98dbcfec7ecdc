; monitor.asm - stand-in for the MB-6880 monitor ROM (R_68, 4 KB at $F000).
;
; Not the maker's ROM: a small monitor written for this emulator, so that
; the machine has something to run. It clears the screen, shows a banner
; on the top line and echoes the keys typed:
;   - the keyboard is scanned once a frame in the IRQ handler (the CRT
;     raises IRQ at the start of each frame); keys newly pressed are
;     decoded to ASCII and put in a 16-byte buffer;
;   - the main loop takes the keys from the buffer and prints them at the
;     cursor: RETURN starts a new line with a prompt, DEL rubs out the last
;     character, the lines under the banner scroll up at the bottom;
;   - BREAK (NMI) prints "BREAK" and starts again at a new prompt.
;
; Key matrix (hal8999.j68.machine.Tape): a write to $EEC0 selects the row
; in bits 0-3 (bit 7 = 1, or the NMI is held); a read of $EEC0 gives the
; row, one bit per key, 0 = pressed.
;
;          bit0   bit1   bit2   bit3   bit4   bit5   bit6   bit7
;   row 0   0      1      2      3      4      5      6      7
;   row 1   8      9      :      ;      ,      -      .      /
;   row 2   @      A      B      C      D      E      F      G
;   row 3   H      I      J      K      L      M      N      O
;   row 4   P      Q      R      S      T      U      V      W
;   row 5   X      Y      Z      [      \      ]      ^      _
;   row 6  SPACE RETURN   DEL   SHIFT
;
; Screen: 32 x 24 character codes at $0100-$03FF, row by row.
;
; Assemble with hal8999.asm.TextAssembler at $F000 into 4096 bytes
; (see stubs/README.md).

VRAM    EQU  $0100          ; top line: the banner
LINE1   EQU  $0120          ; first line under the banner
LINE2   EQU  $0140
LAST    EQU  $03E0          ; bottom line
VEND    EQU  $0400
REVERSE EQU  $EE40          ; write $FF: reverse video, anything else: normal
KEYPORT EQU  $EEC0
STACK   EQU  $1FFF
TABHI   EQU  $FF            ; page of the key tables
CURCHR  EQU  $7F            ; cursor: the full block of the stand-in font
PROMPT  EQU  '>'

; RAM, direct page
CURSOR  EQU  $00            ; 2: VRAM address of the cursor
MPTR    EQU  $02            ; 2: scratch pointer of the main program
IPTR    EQU  $04            ; 2: scratch pointer of the IRQ handler
HEADP   EQU  $06            ; 2: next free place in BUF (IRQ handler)
TAILP   EQU  $08            ; 2: next key to take from BUF (main program)
ROW     EQU  $0A            ; row being scanned, with bit 7 set
NEW     EQU  $0B            ; keys of the row pressed since the last scan
INDEX   EQU  $0D            ; key table index: row * 8 + bit
PREV    EQU  $10            ; 8: keys down at the last scan, a byte per row
BUF     EQU  $20            ; 16: keys typed, ASCII
BUFEND  EQU  $30

        ORG  $F000

; ---------------------------------------------------------------- reset
RESET   SEI
        LDS  #STACK
        LDX  #LINE1
        STX  CURSOR
        LDX  #BUF
        STX  HEADP
        STX  TAILP
        LDX  #PREV          ; no keys down
CLRP    CLR  0,X
        INX
        CPX  #BUF
        BNE  CLRP
        CLRA
        STAA REVERSE        ; normal video
        LDX  #VRAM          ; clear the screen
        LDAA #' '
CLS     STAA 0,X
        INX
        CPX  #VEND
        BNE  CLS
        LDX  #VRAM          ; the banner on the top line
        STX  CURSOR
        LDX  #BANNER
        JSR  PUTS
        LDX  CURSOR         ; no cursor after the banner
        LDAA #' '
        STAA 0,X
        LDX  #LINE1         ; a blank line, then the prompt
        STX  CURSOR
        JSR  NEWLN
        CLI

; ---------------------------------------------------------------- main loop
MAIN    JSR  GETKEY
        CMPA #$0D
        BEQ  MRET
        CMPA #$08
        BEQ  MDEL
        JSR  PUTC
        BRA  MAIN
MRET    JSR  NEWLN
        BRA  MAIN
MDEL    JSR  RUBOUT
        BRA  MAIN

; GETKEY: waits for a key from the buffer; A = its ASCII code
GETKEY  LDX  TAILP
        CPX  HEADP
        BEQ  GETKEY
        LDAA 0,X
        INX
        CPX  #BUFEND
        BNE  GETK1
        LDX  #BUF
GETK1   STX  TAILP
        RTS

; PUTS: prints the string at X, ending with 0, at the cursor
PUTS    LDAA 0,X
        BEQ  PUTS9
        INX
        STX  MPTR
        JSR  PUTC
        LDX  MPTR
        BRA  PUTS
PUTS9   RTS

; PUTC: prints A at the cursor and moves the cursor on; past the bottom
; right corner the screen scrolls
PUTC    LDX  CURSOR
        STAA 0,X
        INX
        CPX  #VEND
        BNE  PUTC1
        JSR  SCROLL
PUTC1   STX  CURSOR
        LDAA #CURCHR
        STAA 0,X
        RTS

; CRLF: moves the cursor to the start of the next line
CRLF    LDX  CURSOR         ; take the cursor away
        LDAA #' '
        STAA 0,X
        LDAA CURSOR+1       ; MPTR = start of the next line
        ANDA #$E0
        ADDA #32
        STAA MPTR+1
        LDAA CURSOR
        ADCA #0
        STAA MPTR
        LDX  MPTR
        CPX  #VEND
        BNE  CRLF1
        JSR  SCROLL
CRLF1   STX  CURSOR
        LDAA #CURCHR
        STAA 0,X
        RTS

; NEWLN: a new line with the prompt
NEWLN   JSR  CRLF
        LDAA #PROMPT
        BRA  PUTC

; RUBOUT: takes back the last character of the line (not the prompt)
RUBOUT  LDAA CURSOR+1
        ANDA #$1F
        CMPA #2
        BCS  RUB9           ; column 0 or 1: nothing to take back
        LDX  CURSOR
        LDAA #' '
        STAA 0,X
        DEX
        STX  CURSOR
        LDAA #CURCHR
        STAA 0,X
RUB9    RTS

; SCROLL: moves the lines under the banner up one line and clears the
; bottom line; X = start of the bottom line
SCROLL  LDX  #LINE1
SCR1    LDAA 32,X
        STAA 0,X
        INX
        CPX  #LAST
        BNE  SCR1
        LDAA #' '
SCR2    STAA 0,X
        INX
        CPX  #VEND
        BNE  SCR2
        LDX  #LAST
        RTS

; ---------------------------------------------------------------- NMI (BREAK)
NMI     LDS  #STACK         ; drop what was running
        JSR  CRLF
        LDX  #BRKMSG
        JSR  PUTS
        JSR  NEWLN
        CLI
        JMP  MAIN

; ---------------------------------------------------------------- IRQ (frame)
; scans rows 0-6 and puts the keys pressed since the last frame in BUF
IRQ     LDAA #$80           ; row 0; bit 7 = 1: NMI not held
IRQ1    STAA KEYPORT
        STAA ROW
        LDAB KEYPORT
        COMB                ; B = keys down now
        ANDA #$07           ; IPTR = PREV + row
        ADDA #PREV
        STAA IPTR+1
        CLR  IPTR
        LDX  IPTR
        LDAA 0,X            ; A = keys down at the last scan
        STAB 0,X
        STAB NEW
        COMA
        ANDA NEW            ; down now and not before
        STAA NEW
        LDAA ROW
        ASLA                ; row * 8 (bit 7 goes out)
        ASLA
        ASLA
        STAA INDEX
IRQ2    LSR  NEW            ; next bit into C
        BCC  IRQ3
        JSR  DECODE
IRQ3    INC  INDEX
        TST  NEW
        BNE  IRQ2
        LDAA ROW
        INCA
        CMPA #$87
        BNE  IRQ1
SWI     RTI

; DECODE: puts the ASCII code of key INDEX in BUF, shifted while SHIFT is
; down; SHIFT is read after the key, so a key pressed after SHIFT comes
; shifted. Keys without a code (SHIFT) and keys for a full buffer are dropped
DECODE  LDAA #$86           ; row 6
        STAA KEYPORT
        LDAB KEYPORT
        LDAA INDEX
        ANDB #$08           ; 0 while SHIFT is down
        BNE  DEC1
        ADDA #$40           ; SHIFTED = KEYTAB + $40
DEC1    STAA IPTR+1
        LDAA #TABHI
        STAA IPTR
        LDX  IPTR
        LDAA 0,X
        BEQ  DEC9
        LDX  HEADP
        STAA 0,X
        INX
        CPX  #BUFEND
        BNE  DEC2
        LDX  #BUF
DEC2    CPX  TAILP
        BEQ  DEC9
        STX  HEADP
DEC9    RTS

BANNER  FCC  "MB-6880 STAND-IN MONITOR"
        FCB  0
BRKMSG  FCC  "BREAK"
        FCB  0

; ---------------------------------------------------------------- key tables
        ORG  $FF00
KEYTAB  FCC  "01234567"
        FCC  "89:;,-./"
        FCC  "@ABCDEFG"
        FCC  "HIJKLMNO"
        FCC  "PQRSTUVW"
        FCC  "XYZ[\]^_"
        FCB  ' ',$0D,$08,0,0,0,0,0
        FCB  0,0,0,0,0,0,0,0

        ORG  $FF40
SHIFTED FCC  "0!"
        FCB  $22
        FCC  "#$%&'"
        FCC  "()*+<=>?"
        FCC  "`abcdefg"
        FCC  "hijklmno"
        FCC  "pqrstuvw"
        FCC  "xyz{|}~_"
        FCB  ' ',$0D,$08,0,0,0,0,0
        FCB  0,0,0,0,0,0,0,0

; ---------------------------------------------------------------- vectors
        ORG  $FFF8
        FDB  IRQ
        FDB  SWI
        FDB  NMI
        FDB  RESET

        END
