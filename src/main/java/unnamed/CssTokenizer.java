/*
 * Splits a CSS string into tokens, one per nextToken call, with the kind in tokenType, the text in
 * tokenValue and any number in numberValue. A single character of lookahead is kept in currentChar
 * between calls; the value -99 marks it as consumed, so the next call reads a fresh character.
 * Comments are skipped and not returned, and so are "<" sequences that do not spell "<!--". The
 * number, string, identifier and escape readers all advance the shared position and leave their
 * stopping character in currentChar.
 */
package unnamed;

public final class CssTokenizer {
   /**
    * Kind of the current token: a negative code for multi-character tokens, -1 at end of input, or
    * the character code itself for single punctuation characters such as ':' or '{'.
    */
   public int tokenType;

   /**
    * Reset to "" at the start of every nextToken pass, so tokens without text leave it empty.
    */
   public String tokenValue;

   /**
    * Value of a number, dimension or percentage token, scaled by 1000 (see readNumber); 0 for
    * every other token.
    */
   public int numberValue;

   public String source;

   private String input;

   /**
    * Index of the next character readChar returns; it only moves forward.
    */
   private int position;

   // -99 means no character is buffered
   private int currentChar = -99;

   /**
    * Counts line feeds passed in skipWhitespace and inside block comments.
    */
   private int line;

   /**
    * Reads the first token at once, so the public fields describe a token as soon as the object
    * exists; source is only stored.
    */
   public CssTokenizer(String source, String input) {
      this.source = source;
      this.input = input;
      this.nextToken(false);
   }

   /**
    * Consumes one token and returns its type, also stored in tokenType. Comments and unmatched "<"
    * sequences are skipped by looping instead of returning. With reportWhitespace true, a run of
    * whitespace becomes its own -14 token.
    */
   public final int nextToken(boolean reportWhitespace) {
      while(true) {
         this.tokenValue = "";
         this.numberValue = 0;
         if (this.currentChar == -99) {
            this.currentChar = this.readChar();
         }

         if (this.currentChar == -1) {
            this.tokenType = -1;
            return -1;
         }

         // Every control character and the space (codes up to 32) count as whitespace.
         if (this.currentChar <= 32) {
            this.skipWhitespace();
            if (reportWhitespace) {
               this.tokenType = -14;
               return this.tokenType;
            }

            // The whitespace may run to the end of input, so this must be checked again before the
            // switch.
            if (this.currentChar == -1) {
               this.tokenType = -1;
               return -1;
            }
         }

         switch(this.currentChar) {
         case 34:
            this.currentChar = this.readChar();
            this.tokenValue = this.readString('"');
            this.tokenType = -4;
            return this.tokenType;
         // The first character after '#' is taken without a check, then letters, digits, '-' and
         // '_' follow; e.g. "#a1b" gives tokenValue "a1b".
         case 35: {
            StringBuffer hash = new StringBuffer();
            this.currentChar = this.readChar();

            do {
               hash.append((char)this.currentChar);
               this.currentChar = this.readChar();
            } while(this.currentChar >= 48 && this.currentChar <= 57 || this.currentChar >= 97 && this.currentChar <= 122
                  || this.currentChar >= 65 && this.currentChar <= 90 || this.currentChar == 45 || this.currentChar == 95);

            this.tokenType = -6;
            this.tokenValue = hash.toString();
            return this.tokenType;
         }
         case 39:
            this.currentChar = this.readChar();
            this.tokenValue = this.readString('\'');
            this.tokenType = -4;
            return this.tokenType;
         case 45:
            // "-->" is matched only when the character after '-' is '-' and the next input
            // character is '>'; that '>' is skipped by advancing position directly.
            if ((this.currentChar = this.readChar()) == 45 && this.input.startsWith(">", this.position)) {
               ++this.position;
               this.currentChar = this.readChar();
               this.tokenValue = "-->";
               this.tokenType = -20;
               return this.tokenType;
            }

            // A '-' not followed by a digit starts an identifier, e.g. "-moz-x" keeps its leading
            // '-' in tokenValue.
            if (this.currentChar < 48 || this.currentChar > 57) {
               this.tokenValue = new StringBuffer().append('-').append(this.readIdentifier()).toString();
               this.tokenType = -2;
               return this.tokenType;
            }

            // "-5" reads 5 as 5000 and negates it to -5000; the type chosen by readNumber is kept.
            this.readNumber(false);
            this.numberValue = -this.numberValue;
            return this.tokenType;
         case 46:
            // A '.' followed by a digit is a number with no integer part, e.g. ".5" gives 500.
            // Otherwise '.' is returned as type 46, and the character after it stays as lookahead.
            this.currentChar = this.readChar();
            if (this.currentChar >= 48 && this.currentChar <= 57) {
               this.readNumber(true);
               return this.tokenType;
            }

            this.tokenType = 46;
            return this.tokenType;
         case 47:
            this.currentChar = this.readChar();
            switch(this.currentChar) {
            case 42: {
               // block comment
               this.currentChar = this.readChar();
               int previous;

               do {
                  previous = this.currentChar;
                  this.currentChar = this.readChar();
                  if (this.currentChar == 10) {
                     ++this.line;
                  }
               } while(this.currentChar != -1 && (previous != 42 || this.currentChar != 47));

               // Discards the closing '/' and restarts the loop to find the next real token.
               this.currentChar = -99;
               continue;
            }
            case 47:
               // line comment
               do {
                  this.currentChar = this.readChar();
               } while(this.currentChar != 10 && this.currentChar != 13 && this.currentChar != -1);
               continue;
            default:
               // A lone '/' is returned as type 47, and the following character stays as
               // lookahead.
               this.tokenType = 47;
               return this.tokenType;
            }
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
            this.readNumber(false);
            return this.tokenType;
         case 60:
            // Each readChar runs only while the previous check matched; a full "<!--" gives -19.
            // Any other sequence is dropped, except that a final '<' is kept so it can start
            // "<!--" itself.
            if ((this.currentChar = this.readChar()) != 33 || (this.currentChar = this.readChar()) != 45 || (this.currentChar = this.readChar()) != 45) {
               if (this.currentChar != 60) {
                  this.currentChar = -99;
               }
               continue;
            }

            this.currentChar = this.readChar();
            this.tokenValue = "<!--";
            this.tokenType = -19;
            return this.tokenType;
         case 64:
            // '@' followed by an identifier gives type -3 with the bare name, e.g. "@media" gives
            // "media".
            this.currentChar = this.readChar();
            this.tokenValue = this.readIdentifier();
            this.tokenType = -3;
            return this.tokenType;
         // "|=" and "~=" become -18 and -17 with both characters consumed; a lone '|' or '~' keeps
         // the next character as lookahead.
         case 124:
            this.currentChar = this.readChar();
            if (this.currentChar == 61) {
               this.tokenType = -18;
               this.currentChar = -99;
               return this.tokenType;
            }

            this.tokenType = 124;
            return this.tokenType;
         case 126:
            this.currentChar = this.readChar();
            if (this.currentChar == 61) {
               this.tokenType = -17;
               this.currentChar = -99;
               return this.tokenType;
            }

            this.tokenType = 126;
            return this.tokenType;
         default:
            // Single punctuation characters return their own code as the type and are consumed.
            if ("~|<>+*()[]{}.,;*:%=!@#".indexOf((char)this.currentChar) != -1) {
               this.tokenType = this.currentChar;
               this.currentChar = -99;
               return this.tokenType;
            }

            this.tokenValue = this.readIdentifier();
            // An identifier directly followed by '(' is a function, and the '(' is consumed. For
            // "url(" the argument is read as one token of type -10; other names return -16 with
            // the name.
            if (this.currentChar == 40) {
               if (this.tokenValue.equals("url")) {
                  // url(...) argument, quoted or bare
                  this.currentChar = this.readChar();
                  this.skipWhitespace();
                  // A quoted argument is read as a string, then whitespace and one more character
                  // (the expected ')') are skipped. A bare argument runs up to ')', which
                  // readString discards, and keeps any spaces before it.
                  switch(this.currentChar) {
                  case 34:
                     this.currentChar = this.readChar();
                     this.tokenValue = this.readString('"');
                     this.skipWhitespace();
                     this.currentChar = -99;
                     break;
                  case 39:
                     this.currentChar = this.readChar();
                     this.tokenValue = this.readString('\'');
                     this.skipWhitespace();
                     this.currentChar = -99;
                     break;
                  default:
                     this.tokenValue = this.readString(')');
                     break;
                  }

                  this.tokenType = -10;
                  return this.tokenType;
               }

               this.tokenType = -16;
               this.currentChar = -99;
               return this.tokenType;
            }

            this.tokenType = -2;
            return this.tokenType;
         }
      }
   }

   /**
    * Collects characters from currentChar until punctuation, '/', whitespace or end of input,
    * decoding backslash escapes. The do-while always takes at least one character, and the
    * stopping character stays in currentChar.
    */
   private String readIdentifier() {
      StringBuffer buffer = new StringBuffer();

      do {
         if (this.currentChar == 92) {
            buffer.append(this.readEscape());
         } else {
            buffer.append((char)this.currentChar);
            this.currentChar = this.readChar();
         }
      } while("~|<>+*()[]{}.,;*:%=!@#".indexOf(this.currentChar) == -1 && this.currentChar > 32 && this.currentChar != 47);

      return buffer.toString();
   }

   /**
    * Stops on the first visible character or at end of input, leaving it in currentChar.
    */
   private void skipWhitespace() {
      while(this.currentChar <= 32 && this.currentChar != -1) {
         if (this.currentChar == 10) {
            ++this.line;
         }

         this.currentChar = this.readChar();
      }

   }

   /**
    * Reads up to the terminator, end of input, LF or CR, decoding escapes. The stop character is
    * discarded through -99: for input ab"x with terminator '"', it returns "ab" and the next token
    * starts at x.
    */
   private String readString(char terminator) {
      StringBuffer buffer = new StringBuffer();

      while(this.currentChar != terminator && this.currentChar != -1 && this.currentChar != 10 && this.currentChar != 13) {
         if (this.currentChar == 92) {
            buffer.append(this.readEscape());
         } else {
            buffer.append((char)this.currentChar);
            this.currentChar = this.readChar();
         }
      }

      this.currentChar = -99;
      return buffer.toString();
   }

   /**
    * Called with currentChar on the backslash. Reads up to six hex digits, e.g. "\41 " gives 'A'
    * (0x41) and eats one whitespace after the digits. With no hex digits, the next character is
    * taken literally, so "\;" gives ';'.
    */
   private char readEscape() {
      int code = 0;
      this.currentChar = this.readChar();

      int digits;
      for(digits = 0; digits < 6 && (this.currentChar >= 48 && this.currentChar <= 57 || this.currentChar >= 97 && this.currentChar <= 102 || this.currentChar >= 65 && this.currentChar <= 70); ++digits) {
         code = (code << 4) + Character.digit((char)this.currentChar, 16);
         this.currentChar = this.readChar();
      }

      if (digits == 0) {
         code = this.currentChar;
         this.currentChar = this.readChar();
      } else if (this.currentChar <= 32) {
         this.currentChar = this.readChar();
      }

      return (char)code;
   }

   // numberValue is stored scaled by 1000
   private void readNumber(boolean afterDot) {
      long digits = 0L;
      long divisor = afterDot ? 1L : 0L;

      do {
         if (this.currentChar == 46) {
            divisor = 1L;
         } else {
            digits = digits * 10L + this.currentChar - 48L;
            divisor *= 10L;
         }

         this.currentChar = this.readChar();
      } while(this.currentChar >= 48 && this.currentChar <= 57 || this.currentChar == 46);

      long scaled = digits * 1000L;
      if (divisor != 0L) {
         scaled /= divisor;
      }

      this.numberValue = (int)scaled;
      // The suffix decides the type: '%' gives -8 and is consumed. A run of ASCII letters gives -9
      // with the unit in tokenValue, e.g. "10px" gives 10000 and "px". Anything else gives a plain
      // -7 number.
      if (this.currentChar == 37) {
         this.tokenType = -8;
         this.currentChar = -99;
         this.tokenValue = "%";
      } else if (this.currentChar >= 97 && this.currentChar <= 122 || this.currentChar >= 65 && this.currentChar <= 90) {
         StringBuffer unit;
         for(unit = new StringBuffer(); this.currentChar >= 97 && this.currentChar <= 122 || this.currentChar >= 65 && this.currentChar <= 90; this.currentChar = this.readChar()) {
            unit.append((char)this.currentChar);
         }

         this.tokenType = -9;
         this.tokenValue = unit.toString();
      } else {
         this.tokenType = -7;
         this.tokenValue = "";
      }

   }

   /**
    * Returns the next character as an int, or -1 once position reaches the end.
    */
   private int readChar() {
      return this.position >= this.input.length() ? -1 : this.input.charAt(this.position++);
   }
}
