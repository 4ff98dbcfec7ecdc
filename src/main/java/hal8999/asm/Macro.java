package hal8999.asm;

import hal8999.font.FontException;
import hal8999.font.Log;

/**
 * A macro holds its body lines and, when it has parameters, one table per line of parameter
 * references found by position.
 */
final class Macro {
    /**
     * Macro name.
     */
    String   name;
    /**
     * Macro parameters.
     */
    String[] params;
    /**
     * Identifies parameter with arguments list. The rest
     * of the arguments are elements in the parameters array.
     */
    int      varargIndex = -1;
    /**
     * The collection of macro arguments, start trimmed
     * to the first argument.
     */
    String[] varargNames;
    /**
     * Macro parameter count.
     */
    int      paramCount;
    /**
     * Source to assemble.
     */
    String[] lines = new String[16];
    /**
     * Number of lines.
     */
    int      lineCount = 0;
    /**
     * Flag indicating whether definition is invalid.
     */
    boolean invalid;
    /**
     * Temporary reference positions.
     */
    private int[]    scratch;
    /**
     * Reference table of table of macro statements.
     * A reference table has a reference array per statement.
     */
    int[][]          paramRefs;
    /**
     * A buffer to replace references with macro invocation.
     */
    StringBuffer buffer;
    /**
     * Utility methods.
     */
    /**
     * Method that finds index of vararg in a params array.
     * @param params The macro parameters.
     * @return The index of the vararg parameter or -1.
     */
    static int indexOfVarargs(final String[] params) {
        for (int i = 0; i < params.length; i++) {
            String s = params[i];
            // A leading '*' marks the vararg parameter. Only the first one found is reported.
            if (s.startsWith("*")) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Ensures a parameter is not a formula.
     * @param param parameter to validate.
     * @return The parameter.
     * @throws FontException if parameter is a formula.
     */
    static String validateParam(final String param)
        throws FontException {
        if (SymbolEvaluator.looksLikeFormulaToken(param)) {
            throw new FontException("Invalid Parameter");
        }
        return param;
    }
    /**
     * Constructors.
     */
    /**
     * Constructor.
     * @param invalid A flag indicating whethher definition
     * is invalid.
     */
    private Macro(final boolean invalid) {
        this.invalid = invalid;
    }
    /**
     * Constructor.
     * @param macro The macro name.
     * @param params The macro parameters.
     * @param varargIndex The macro index of parameter having
     * the multiple arguments.
     * @param invalid A flag indicating whethher definition
     * is invalid.
     */
    Macro(final String macro, final String[] params, final int varargIndex, final boolean invalid) {
        this(invalid);
        this.name = macro;
        this.params = params;
        if (varargIndex != -1) {
            this.varargIndex = varargIndex;
        }
    }
    /**
     * Constructor.
     * @param paramCount Macro parameter count.
     * @param invalid A flag indicating whethher definition
     * is invalid.
     */
    Macro(final int paramCount, final boolean invalid) {
        this(invalid);
        // An invalid macro keeps params null, so add records no references for it.
        if (invalid) return;
        this.params = new String[0];
        this.paramCount = paramCount;
    }
    /**
     * Constructor.
     * @param varargNames The macro parameters.
     * @param invalid A flag indicating whethher definition
     * is invalid.
     */
    Macro(final String[] varargNames, final boolean invalid) {
        this(invalid);
        if (invalid) return;
        // The first name becomes the only parameter, and the rest are kept apart. For example,
        // {"x","a","b"} gives params {"x"}, paramCount 2 and varargNames {"a","b"}.
        this.params = new String[] { varargNames[0] };
        this.paramCount = varargNames.length - 1;
        this.varargNames = new String[paramCount];
        System.arraycopy(varargNames, 1, this.varargNames, 0, varargNames.length - 1);
    }
    /**
     * Method to add a line to this macro.
     * @param line The statement to add.
     */
    final void add(final String line) {
        if (invalid) return;
        // Allocate macro lines, if needed.
        if (this.lineCount == this.lines.length) {
            // Lines and reference rows grow together, so paramRefs[lineCount] stays in bounds for
            // every line added.
            this.lines = Log.growStrings(this.lines,
                this.lines.length);
            if (this.paramRefs != null) {
                this.paramRefs = Log.growIntTables(this.paramRefs,
                    this.paramRefs.length);
            }
        }
        if (this.params != null) {
            // Now scan for references to macro parameters in
            // lines.
            // Allocate a Reference table, if needed.
            if (this.paramRefs == null) {
                // Reference rows are sized to the current line capacity and grow alongside lines
                // from then on.
                this.paramRefs = new int[this.lines.length][];
                this.scratch = new int[16];
                // Allocate a buffer for replacing references with
                // macro invocation arguments.
                this.buffer = new StringBuffer();
            }
            // Scan for references to the macro parameters within
            // the line.
            int line_index = 0;
            int line_length = line.length();
            int params_found = 0;
            while (line_index < line_length) {
                int start_index = Assembler.skipChars(line, line_index,
                    line_length, "()~!*/%+-&^|<>=?: \t,#");
                line_index = Assembler.scanOperand(line, start_index,
                    line_length, "()~!*/%+-&^|<>=?: \t,;");
                // If the scanning did not advance, then we
                // didn't find an operand.
                if (line_index == start_index) {
                    break;
                }
                String operandstr;
                // If the operand starts and ends with a quotation
                // mark then remove the quotation marks.
                if (line_index - start_index > 1 &&
                    ((line.charAt(start_index) == '\'' &&
                    line.charAt(line_index - 1) == '\'') ||
                    (line.charAt(start_index) == '"' &&
                    line.charAt(line_index - 1) == '"'))) {
                    // A quoted operand is recorded past its opening quote, so expansion keeps the
                    // quotes around the argument.
                    start_index++;
                    operandstr = line.substring(start_index, line_index - 1);
                } else {
                    operandstr = line.substring(start_index, line_index);
                }
                // Try to match the operand in the macro up to a
                // macro expandable-argument name.
                for (int op = 0; op < this.params.length; op++) {
                    String param = this.params[op];
                    if (operandstr.equals(param)) {
                        // Expand the reference table, if needed.
                        if (params_found == this.scratch.length) {
                            this.scratch = Log.growInts(this.scratch,
                                this.scratch.length);
                        }
                        // Record the positions of referenced macro parameters.
                        // The high order 24 bits contain the reference position
                        // and the low order 8 bits contain the parameter index.
                        this.scratch[params_found++] =
                            start_index << 8 | op;
                        // Parameter indices must fit in the low 8 bits and positions in the upper
                        // 24 bits. MacroTable allows at most 16 parameters.
                        break;
                    }
                }
            }
            // Reduce the reference table, if needed.
            int[] references = new int[params_found];
            System.arraycopy(this.scratch, 0, references, 0, params_found);
            this.paramRefs[this.lineCount] = references;
        }
        this.lines[this.lineCount++] = line;
    }
    /**
     * Method that replaces the parameter references of a
     * macro, to generate statements to assemble.
     * @param args Arguments.
     * @return A statements array.
     * @throws FontException if the macro is invalid.
     */
    final String[] expand(final String[] args) throws FontException {
        if (invalid) {
            throw new FontException("Invalid Macro");
        }
        String[] arguments = args;
        // Surplus arguments are folded into the vararg slot. For example, with params {a,b,c},
        // varargIndex 1 and args {1,2,3,4,5}, varargCount is 2, giving {"1","2,3,4","5"}.
        if (varargIndex != -1 && arguments.length != params.length) {
            int varargCount = arguments.length - params.length;
            String[] saveargs = arguments;
            arguments = new String[params.length];
            // Arguments up to and including the vararg position are copied unchanged.
            for (int i = 0; i <= varargIndex; i++) {
                arguments[i] = saveargs[i];
            }
            for (int i = 1; i <= varargCount; i++) {
                arguments[varargIndex] =
                    new StringBuffer().append(arguments[varargIndex]).
                    append(",").append(saveargs[varargIndex + i]).
                    toString();
            }
            for (int i = varargIndex + 1; i < arguments.length; i++) {
                // Parameters after the vararg take the last arguments, offset by varargCount.
                arguments[i] = saveargs[varargCount + i];
            }
        }
        // Source. Allocate macro statements.
        String[] statements = new String[lineCount + 2];
        statements[0] = "\000ENTER";
        for (int s = 0; s < lineCount; s++) {
            buffer.delete(0, buffer.length());
            String line = this.lines[s];
            buffer.append(line);
            // Replace macro expandable-argument names within macro lines with
            // corresponding macro argument expressions.
            for (int r = this.paramRefs[s].length - 1; r >= 0; r--) {
                int[] reference = this.paramRefs[s];
                int ref = reference[r];
                int ref_position = ref >>> 8;
                int param_index = ref & 0xFF;
                String argument = arguments[param_index];
                String param = this.params[param_index];
                // The length replaced is the parameter name's length, because positions were
                // recorded against the unmodified line.
                buffer.replace(ref_position, ref_position +
                    param.length(), argument);
            }
            statements[s + 1] = buffer.toString();
        }
        statements[lineCount + 1] = "\000EXIT";
        return statements;
    }
}
