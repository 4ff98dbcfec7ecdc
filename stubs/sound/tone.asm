; tone.asm - a test program for the sound board and the printer (our own, for the stand-ins)
;
; Load it with Keyboard > Patch File..., then System > RESET.
; It points the reset vector at $1000, where it
;   - sends "HELLO J68" and LF CR to the printer: PIA port B at $E802, CRB ($E803) = $2C
;     (data register, CB2 strobe after each write);
;   - plays a tone on channel A of the AY-3-8910 of the BMUG synthesizer unit
;     (Slot > BUS) at $E8C0-$E8C3: period $76, 754560 / (16 * $76) = 399.7 Hz;
;   - stops in a loop.

PIADB   EQU  $E802
PIACB   EQU  $E803
PSGDA   EQU  $E8C0          ; board PIA port A: register number or data
PSGCA   EQU  $E8C1
PSGDB   EQU  $E8C2          ; board PIA port B: 3 = select register, 2 = write, 0 = idle
PSGCB   EQU  $E8C3

        ORG  $1000
START   SEI
        LDS  #$1FFF
        LDAA #$FF           ; printer port B: all outputs
        CLR  PIACB
        STAA PIADB
        LDAA #$2C
        STAA PIACB
        LDX  #TEXT
PRINT   LDAA 0,X
        BEQ  SOUND
        STAA PIADB
        INX
        BRA  PRINT
SOUND   CLR  PSGCA          ; board ports A and B: all outputs
        CLR  PSGCB
        LDAA #$FF
        STAA PSGDA
        STAA PSGDB
        LDAA #$04
        STAA PSGCA
        STAA PSGCB
        CLR  PSGDB
        LDX  #REGS
SET     LDAA 0,X            ; register number, $FF ends
        CMPA #$FF
        BEQ  STOP
        STAA PSGDA
        LDAA #3
        STAA PSGDB
        CLR  PSGDB
        LDAA 1,X            ; its value
        STAA PSGDA
        LDAA #2
        STAA PSGDB
        CLR  PSGDB
        INX
        INX
        BRA  SET
STOP    BRA  STOP

TEXT    FCC  "HELLO J68"
        FCB  $0A,$0D,0
REGS    FCB  0,$76          ; channel A period $076
        FCB  1,$00
        FCB  7,$3E          ; tone A only
        FCB  8,15           ; channel A at full level
        FCB  $FF

        ORG  $FFFE
        FDB  START
        END
