package hal8999.asm;

import hal8999.font.FontException;
import hal8999.font.Log;

/**
 * Macro definition and expansion table.
 */
final class MacroTable {
    /**
     * Macros.
     */
    Macro[]  macros;
    /**
     * Count of table macros.
     */
    int      macroCount;
    /**
     * Capture level counter.
     */
    int      level;
    String source;
    char[] buffer;
    int matchIndex;
    int counterActive;
    int counter;
    int depth;
    int[] charTable;
    MacroTable(String source, char[] buffer) {
        this.source = source;
        this.buffer = buffer;
        this.macros = new Macro[16];
        this.charTable = new int[256];
        clear();
    }
    /**
     * With counterActive at 0, applyCounter returns names unchanged.
     */
    final void clear() {
        macroCount = 0;
        level = 0;
        counterActive = 0;
        counter = -1;
        depth = 0;
    }
    final void define(String name, String[] params)
        throws FontException {
        FontException fe = null;
        String label = name;
        // Check to make sure that the name does not end
        // with a colon.
        if (label.endsWith(":")) {
            // The colons are stripped but the error is kept, so the macro is still stored under
            // the cleaned name, marked invalid.
            label = Assembler.stripTrailingColons(label);
            fe = new FontException("Invalid Macro Name");
        }
        if (fe == null) {
            if (label.startsWith(".")) {
                fe = new FontException("Invalid Macro Name");
            }
        }
        // If desired, update the count portion of the macro name.
        label = applyCounter(label);
        int varargIndex = -1;
        try {
            // Check to make sure the number of
            // parameters does not exceed the maximum.
            if (params.length > 16) {
                // At most 16 parameters are allowed, which keeps every parameter index within the
                // 8 bits used by reference packing.
                throw new FontException("Too Many Parameters");
            }
            int varargIndexInternal = -1;
            // Check to make sure that parameter names are
            // not duplicated.
            int params_length = params.length;
            for (int i = 0; i < params_length; i++) {
                String param = params[i];
                if (param.startsWith("*")) {
                    if (varargIndexInternal != -1) {
                        // The '*' is restored on the earlier vararg, which has already been
                        // stripped, so indexOfVarargs in the catch still finds it.
                        params[varargIndexInternal] = 
                        "*" + params[varargIndexInternal];
                        throw new FontException("Duplicate Parameter");
                    }
                    param = param.substring(1);
                    params[i] = param;
                    varargIndexInternal = i;
                }
                // Check to make sure a parameter does not
                // look like a symbolic expression.
                if (SymbolEvaluator.looksLikeFormulaToken(param)) {
                    if (varargIndexInternal != -1) {
                        params[varargIndexInternal] = 
                        "*" + params[varargIndexInternal];
                    }
                    throw new FontException("Invalid Parameter");
                }
                for (int p2 = i + 1; p2 < params_length; p2++) {
                    if (params[p2].equals(param)) {
                        if (varargIndexInternal != -1) {
                            params[varargIndexInternal] = 
                            "*" + params[varargIndexInternal];
                        }
                        throw new FontException("Duplicate Parameter");
                    }
                }
            }
            varargIndex = varargIndexInternal;
        } catch (FontException s) {
            // After a failure, the vararg position is recovered from the '*' that remains or was
            // restored. The first error found is the one kept.
            varargIndex = Macro.indexOfVarargs(params);
            if (fe == null) {
                fe = s;
            }
        }
        // Check to make sure that no previously defined macro
        // has an equal name and a mixture of vararg and normal,
        // or vararg and vararg.
        int paramCount = params.length;
        // Definitions with the same name conflict when one call could match both. For example, an
        // existing fixed macro with 3 parameters conflicts with a new vararg macro with 2, because
        // a 3-argument call fits either.
        for (int i = 0; i < macroCount; i++) {
            Macro macro = macros[i];
            boolean match =
                (label.equals(macro.name) &&
                (
                (varargIndex != -1 && macro.varargIndex != -1) ||
                (varargIndex != -1 && macro.varargIndex == -1 &&
                paramCount <= macro.params.length) ||
                (varargIndex == -1 && macro.varargIndex != -1 &&
                paramCount >= macro.params.length) || 
                (varargIndex == -1 && macro.varargIndex == -1 &&
                paramCount == macro.params.length)
                )
                );
            if (match) {
                if (fe == null) {
                    fe = new FontException("Redefined Macro");
                }
                break;
            }
        }
        // Both define and appendLine raise level, so isBusy becomes true while a body is being
        // captured.
        level++;
        // An invalid definition is still stored, so the lines that follow have a macro to go to
        // and are dropped by its add.
        Macro macro = new Macro(label, params, varargIndex, fe != null);
        addMacro(macro, fe);
        return;
    }
    final void addMacro (Macro macro, FontException fe)
    throws FontException {
        // Allocate macro table, if needed.
        if (macroCount == macros.length) {
            // The table doubles in size when full.
            Macro[] newmacros = new Macro[macros.length * 2];
            System.arraycopy(macros, 0, newmacros, 0, macros.length);
            macros = newmacros;
        }
        // The macro is stored at macroCount without counting it. appendLine adds lines to this
        // same slot.
        macros[macroCount] = macro;
        if (fe != null) {
            // The exception is thrown only after the macro is stored, so the body is still
            // captured.
            throw fe;
        }
    }
    final void appendLine(String line) {
        level++;
        Macro macro = macros[macroCount];
        macro.add(line);
    }


    final boolean isBusy() {
        return level > macroCount;
    }


    final boolean isInvocation(String name, String line, int operand_index) {
        // A name ending in a colon never invokes a macro.
        if (name.endsWith(":")) {
            return false;
        }
        // If desired, update the count portion of the macro name.
        String macro_name = applyCounter(name);
        // Scan line to determine how many operands were specified.
        int args_found = Assembler.countOperands(line, operand_index);
        // Otherwise, check to see if the name corresponds to a
        // defined macro.
        for (int m = 0; m < macroCount; m++) {
            Macro macro = macros[m];
            // A call matches with an exact argument count, or with more arguments than parameters
            // when the macro has a vararg. The first match wins and is saved in matchIndex.
            boolean match = (macro_name.equals(macro.name)) &&
                (args_found == macro.params.length ||
                (macro.varargIndex != -1 &&
                args_found > macro.params.length));
            if (match) {
                matchIndex = m;
                return true;
            }
        }

        return false;
    }
    /**
     * Replaces a hash with a padded counter.
     * @param name input to substitute and pad.
     * @return A name with a padded counter.
     */
    final String applyCounter (final String name) {
        // Only the first '#' is replaced by the counter, padded to two places with '0'.
        if (counterActive > 0) {
            int p = name.indexOf('#');
            if (p >= 0) {
                return new StringBuffer(name.substring(0,
                    p)).append(Log.pad('0', counter, 2)).
                    append(name.substring(p + 1)).toString();
            }
        }
        return name;
    }
}
