package zxk.util;

import java.io.Serializable;

/**
 * The GetOpt class provides the same functionality as the function getopt_long() in glibc's getopt,
 * which is a POSIX library which provides only getopt(), getsubopt().
 */
public class GetOpt implements Serializable
//------------------------------------------------
{
  /**
   * This variable specifies whether the getopt should do some init. Init is only done when the
   * getopt method is called for the first time.
   */
  private boolean firstInitial = true;

  /**
   * The arguments of the main program. In the main program, this parameter is "args".
   */
  private String inputArgs[];

  /**
   * Specify the option characters which are valid. here is the code example  String shortOption =
   * "abc:d::0123456789";
   */
  private String shortOption = null;

  /**
   * Valid long option. here is an example String[] longOptionName = new
   * String[]{"add","append","delete","verbose","create","file"};
   */
  private String longOptionName[] = null;

  /**
   * The constant indicating if a long option has argument or not. Sample: int[] longOptionHasArg =
   * new int[]{REQ_ARG,NO_ARG,NO_ARG,NO_ARG,REQ_ARG,OPT_ARG};
   */
  public static final int NO_ARG = 0;   //option have no argument

  public static final int REQ_ARG = 1;  //required argument

  public static final int OPT_ARG = 2;  //optional argument

  /** Array used to store the arguments for long option. */
  private int[] longOptionHasArg = null;

  /**
   * If the long equals to a short function, return the short option. Otherwise, set a nonzero value
   * into your event class(may be the main class), this value is distinguished by a flag in the
   * getopt method.
   */
  private int[] longOptionValue = null;

  /** Constant indicating what kind of option the getopt() should process. */
  public static final int SHORT_OPT = 0;      //specify only short option

  public static final int LONG_OPT = 1;       //specify only long option

  public static final int LONG_ONLY_OPT = 3;  //only long, and as long as one character match.

  /**
   * Specify which type of option will be processed. This value will be one of the above constants.
   */
  private int optionMode = SHORT_OPT;

  /**
   * Specify the constants of argument order.
   */
  private static final int REQUIRE_ORDER = 0;

  private static final int PERMUTE = 1;

  private static final int RETURN_IN_ORDER = 2;

  /** Used in the called method. */
  private int ordering;

  /**
   * The boundary which splits the argument array into two parts: non-option argument part and
   * option argument part Before the split index, they belong to non-option arguments. After or on
   * the first_nonopt index, they belong the option arguments.
   */
  private int first_nonopt;

  /** Similar to first_nonopt */
  private int last_nonopt;

  /** Index of the last matched long option in longOptionName. */
  private int longind;

  /** Used to record an option string. */
  private String nextchar;

  /**
   * Record the argument of an option.
   */
  private String optarg;

  /** Index of the next element of inputArgs to be scanned. */
  private int optind;

  private String posixly_correct;

  /**
   * Setters and getters
   */
  public int getOrdering()
  {
    return this.ordering;
  }

  public String getOptarg()
  {
    return this.optarg;
  }

  public int getOptind()
  {
    return this.optind;
  }

  public int getLongind()
  {
    return this.longind;
  }

  /** Empty constructor for default initialization of this class. */
  public GetOpt()
  {
    optarg = null;
    optind = 0;
    longind = 0;
    inputArgs = null;
  }

  // -------- setter and getter of instance varialbes --------------- //
  public void setInputArgs(String[] values)
  {
    inputArgs = values;
  }

  public void setShortOption(String value)
  {
    shortOption = value;
  }

  public void setLongOptionName(String[] values)
  {
    longOptionName = values;
  }

  public void setLongOptionHasArg(int[] values)
  {
    longOptionHasArg = values;
  }

  public void setLongOptionValue(int[] values)
  {
    longOptionValue = values;
  }

  public void setOptionMode(int value)
  {
    optionMode = value;
  }

  public int getOptionMode()
  {
    return optionMode;
  }

  public int getLongOptionValue(int i)
  {
    return (longOptionValue[i]);
  }

  // ---------------- Get options -----------------------------//
  /**
   * Scan the next option in the args array.
   * @return The option character, the value of a matched long option, or -1 when no options remain.
   */
  public int getopt( )
      throws GetOptException
    {
        // Setup and validation run once, on the first call only; later calls continue the scan
        // from the saved optind, nextchar and nonoption bounds.
        if (firstInitial)
        {
            getopt_initialize( );
        }

        // Cleared on every call, so a getOptarg() value belongs only to the option returned by the
        // latest call.
        optarg = null;

        int longopt = 0;
        if (optionMode == LONG_ONLY_OPT)
        {
            longopt = 1;
        }
        // An empty nextchar means the previous argument element is used up, so the scan moves on
        // to a new element.
        if ((nextchar == null) || (nextchar.length( ) == 0))
        {
            // The caller may have moved optind back; clamp both bounds of the skipped nonoption
            // block so they never lie past it.
            if (last_nonopt > optind)
            {
                last_nonopt = optind;
            }
            if (first_nonopt > optind)
            {
                first_nonopt = optind;
            }


    
            // In PERMUTE mode, nonoptions seen so far are moved in front of the options just
            // consumed, so all nonoptions end up together after the last option.
            if (ordering == PERMUTE)
            {
                if (first_nonopt != last_nonopt && last_nonopt != optind)
                {
                    exchange( );
                }
                else if (last_nonopt != optind)
                {
                    first_nonopt = optind;
                }
        
                // A lone "-" or an empty element counts as a nonoption and is skipped along with
                // the others. The length is tested first, so charAt(0) is never read on "".
                while (optind < inputArgs.length && (inputArgs[optind].length( ) < 2 || inputArgs[optind].charAt(0) != '-'))
                {
                    optind++;
                }
                last_nonopt = optind;
            }
            // "--" ends option parsing: every later element is a nonoption and is joined to the
            // block already skipped.
            if (optind != inputArgs.length && inputArgs[optind].equals("--"))
            {
                optind++;
                if (first_nonopt != last_nonopt && last_nonopt != optind)
                {
                    exchange( );
                }
                else if (first_nonopt == last_nonopt)
                {
                    first_nonopt = optind;
                }
                last_nonopt = inputArgs.length;
                optind = inputArgs.length;
            }
            // At the end, optind is moved back to the first nonoption, so args[optind..] holds the
            // operands.
            if (optind == inputArgs.length)
            {
                if (first_nonopt != last_nonopt)
                {
                    optind = first_nonopt;
                }
                return -1;
            }
            // With no permuting, a nonoption stops the scan in REQUIRE_ORDER mode. In
            // RETURN_IN_ORDER mode it comes back as option code 1, with the element itself in
            // optarg.
            if ((inputArgs[optind].length( ) < 2) || (inputArgs[optind].charAt(0) != '-'))
            {
                if (ordering == REQUIRE_ORDER)
                {
                    return -1;
                }
                optarg = inputArgs[optind++];
                return 1;
            }

            // With long options set, "--name" drops both dashes; otherwise only the single leading
            // dash is removed.
            if ((longOptionName != null) && (inputArgs[optind].charAt(1) == '-'))
            {
                nextchar = (inputArgs[optind]).substring(2);
            }
            else
                nextchar = (inputArgs[optind]).substring(1);

        }


      //--------------- Long function  ------------------//
        if (longOptionName != null && (inputArgs[optind].charAt(1) == '-' || ((longopt != 0) && ((inputArgs[optind].length( ) > 2) || ( my_index(shortOption, inputArgs[optind].charAt(1)) == null)))))
            {

            int option_index = -1;
            int nameend = -1;
            int exact = 0;
            int ambig = 0;
            String optstring;
            String optname;
            //find the equal sign '='
            nameend = nextchar.indexOf('=');
            // "--name=value" splits at the first '='. With no '=', the whole text is the name and
            // the inline argument is empty.
            if (nameend == -1)   //= sign not found
                {
                optstring = "";
                optname = nextchar;
            }
            else
            {
                optstring = nextchar.substring(nameend+1);
                optname = nextchar.substring(0, nameend);
            }
            // Prefix matching: an exact name wins at once. Two or more prefix matches with no
            // exact one make the option ambiguous; for example "--a" matches both "add" and
            // "append".
            for (int i=0, len = longOptionName.length; i < len; i++)
            {
                if (longOptionName[i].startsWith(optname))
                {
                    if (optname.length( ) == longOptionName[i].length( ))
                    {
                        option_index = i;
                        exact = 1;
                        break;
                    }
                    if (option_index == -1)
                    {
                        option_index = i;
                    }
                    else
                        ambig = 1;
                }
            }
            // optind is moved past the bad element before the throw, so a caller that catches the
            // exception can resume with the next element.
            if (ambig != 0 && exact == 0)
            {
                nextchar = null;
                optind++;
                throw new GetOptException("option " + inputArgs[optind - 1] + " is ambiguous");
            }

            if (option_index != -1)
            {
                optind++;

                // An inline "=value" on a NO_ARG option is an error. For OPT_ARG the argument only
                // comes inline, never from the next element.
                if (optstring.length( ) != 0)
                {
                    if (longOptionHasArg[option_index] == NO_ARG)
                    {
                        nextchar = null;
                        String ch = String.valueOf(inputArgs[optind - 1].charAt(0));
                        if (inputArgs[optind - 1].charAt(1) == '-')
                        {
                            throw new GetOptException("option " + "`--" + longOptionName[option_index] + "' doesn't allow an argument");
                        }
                        throw new GetOptException("option " + "`" + ch + longOptionName[option_index] + "' doesn't allow an argument");
                    }
                    optarg = optstring;
                }
                else
                {
                    // A REQ_ARG option with no "=" takes the next whole element as its argument,
                    // even when that element starts with '-'.
                    if (longOptionHasArg[option_index] == REQ_ARG)
                    {
                        if (optind < inputArgs.length)
                            optarg = inputArgs[optind++];
                        else
                        {
                            nextchar = null;
                            throw new GetOptException("option `" + inputArgs[optind - 1] + "' requires an argument");

                        }
                    }
                }

                nextchar = null;
                longind = option_index;
                // The caller tells long options apart by this value plus getLongind(); in
                // testGetOpt every entry is 0.
                return (longOptionValue[option_index]);
            }
            else if (longopt !=0 && !(inputArgs[optind].charAt(1) == '-') && (my_index(shortOption, nextchar.charAt(0))) != null)
                {
                // not a long option, but a valid short option: fall through to short option handling
            }
            else
            {
                String unknown = nextchar;
                nextchar = null;
                optind++;
                String ch = String.valueOf(inputArgs[optind - 1].charAt(0));
                if (inputArgs[optind - 1].charAt(1) == '-')
                {
                    throw new GetOptException("unrecognized option `--" + unknown + "'");

                }
        
                throw new GetOptException("unrecognized option `" + ch + unknown + "'");

            }
        }
      //--------------- Short function ---------------//
      //short option  or  Dash W option
      // char as a short function
        char short_char = nextchar.charAt(0);
        nextchar = nextchar.substring(1);

        String shortOptStr;
        shortOptStr = my_index(shortOption, short_char);

        // optind only advances once the cluster is used up; until then it still points at the
        // element being read.
        if (nextchar.length( ) == 0)
        {
            optind++;
        }

        // unknown option character
        if ((shortOptStr == null) || (short_char == ':'))
            {
            String ch = String.valueOf(short_char);
            // The wording of the message depends only on whether the POSIXLY_CORRECT system
            // property is set.
            if (posixly_correct != null)
            {
                throw new GetOptException("illegal option -- " + ch);

            }
            throw new GetOptException("invalid option -- " + ch);      
    
        }


        // "W;" in the short options: -W foo is treated as the long option foo
        if ((shortOptStr.length( ) > 1) && (shortOptStr.charAt(0) == 'W') && (shortOptStr.charAt(1) == ';'))
        {
            int option_index = -1;
            int exact = 0;
            int ambig = 0;

            if (nextchar.length( ) != 0)
            {
                optarg = nextchar;
                optind++;
            }
            else if (optind == inputArgs.length)
            {
                String ch = String.valueOf(short_char);
                throw new GetOptException("option requires an argument -- " + ch);
            }
            else
                optarg = inputArgs[optind++];
      
            int nameend = 0;
            String optname;
            String optstring;
            nameend = optarg.indexOf('=');
            if (nameend == -1)
            {
                optstring = "";
                optname = optarg;
            }
            else
            {
                optstring = optarg.substring(nameend+1);
                optname = optarg.substring(0, nameend);
            }
            for (int i=0, len = longOptionName.length; i < len; i++)
            {
                if (longOptionName[i].startsWith(optname))
                {
                    if (optname.length( ) == longOptionName[i].length( ))
                    {
                        option_index = i;
                        exact = 1;
                        break;
                    }
                    else if (option_index == -1)
                    {
                        option_index = i;
                    }
                    else
                    {
                        ambig = 1;
                    }
                }
            }
            // optind is already past the argument, so it is not moved again.
            if (ambig != 0 && exact == 0)
            {
                nextchar = null;
                throw new GetOptException("option `-W " + optarg + "' is ambiguous");
            }

            if (option_index != -1)
            {
                if (optstring.length( ) != 0)
                {
                    if (longOptionHasArg[option_index] == NO_ARG)
                    {
                        nextchar = null;
                        throw new GetOptException("option `-W " + longOptionName[option_index] + "' doesn't allow an argument");

                    }
                    optarg = optstring;
                }
                else
                {
                    // The name is not the option's argument.
                    optarg = null;
                    if (longOptionHasArg[option_index] == REQ_ARG)
                    {
                        if (optind < inputArgs.length)
                            optarg = inputArgs[optind++];
                        else
                        {
                            nextchar = null;
                            throw new GetOptException("option `" + inputArgs[optind - 1] + "' requires an argument");

                        }
                    }
                }
                nextchar = null;
                longind = option_index;
                return (longOptionValue[option_index]);
            }
            else
            {
                nextchar = null;
                return 'W';
            }
        }

        // the option takes an argument: ":" required, "::" optional
        if ((shortOptStr.length( ) > 1) && (shortOptStr.charAt(1) == ':'))
        {
            // "::" optional argument, only taken from the same argv-element
            if ((shortOptStr.length( ) > 2) && (shortOptStr.charAt(2) == ':'))
            {
                if (nextchar.length( ) != 0)
                {
                    optarg = nextchar;
                    optind++;
                }
                else
                    optarg = null;
                nextchar = null;
                }
            else
            {
                // ":" required argument
                if (nextchar.length( ) != 0)
                {
                    optarg = nextchar;
                    optind++;
                }
                else if (optind == inputArgs.length)
                {
                    String ch = String.valueOf(short_char);
                    throw new GetOptException("option requires an argument -- " + ch);

                }
                else
                    optarg = inputArgs[optind++];
                nextchar = null;
            }
        }      

        return short_char;
        }



    /**
     * Swaps the skipped nonoption block [first_nonopt, last_nonopt) with the option block
     * [last_nonopt, optind) in place, keeping the order inside each block. Example: nonoptions at
     * 1..2 and options at 3..4 with optind 5 end with the nonoptions at 3..4.
     */
    private void exchange(
        )
        {
        int temp=first_nonopt;
        int top = last_nonopt;
        int middle = optind;
        String tempStr;

        // Each pass swaps the shorter block into its final place and narrows the range, so no
        // extra array is needed.
        while ((middle > top) && (top > temp))
        {
            if ((middle - top) > (top - temp))
            {
                int len = top - temp;
        
                for (int i =0; i < len; i++)
                {
                    tempStr = inputArgs[temp+i];
                    inputArgs[temp+i] = inputArgs[middle-(top-temp)+i];
                    inputArgs[middle - (top - temp) + i] = tempStr;
                }
                middle -= len;
            }
            else
            {
                int len = middle - top;        
                for (int i =0; i < len; i++)
                {
                    tempStr = inputArgs[temp+i];
                    inputArgs[temp+i] = inputArgs[top+i];
                    inputArgs[top+i] = tempStr;
                }
                temp += len;
            }
        }
        // After the swap the nonoptions end at optind and start as far after their old start as
        // the option block is long.
        first_nonopt += (optind - last_nonopt);
        last_nonopt = optind;
    }



    /**
     * Checks that the arrays this mode needs are present and that the long option arrays have
     * equal length, then resets the scan state.
     */
    private void getopt_initialize(
        ) throws GetOptException
    {
    //Basic check
        if (inputArgs == null)
        {
            throw new GetOptException("No inputArgs");
        }
        switch (optionMode)
        {
            case SHORT_OPT:
            {
                if (shortOption == null)
                {
                    throw new GetOptException("No shortOption");
                }
                break;
            }
            // Long-only mode needs no short options; a missing string counts as an empty one.
            case LONG_ONLY_OPT:
            {
                if (shortOption == null)
                {
                    shortOption = "";
                }
                if (longOptionName == null)
                {
                    throw new GetOptException("No longOptionName");
                }
                if (longOptionHasArg == null)
                {
                    throw new GetOptException("No longOptionHasArg");
                }
                if (longOptionValue == null)
                {
                    throw new GetOptException("No longOptionValue");
                }
                if (longOptionName.length != longOptionHasArg.length || longOptionName.length != longOptionValue.length)
                {
                    throw new GetOptException("Not the same array length among longOptionName, longOptionHasArg, longOptionValue");
                }
                break;
            }
            case LONG_OPT:
            default:
            {
                if (shortOption == null)
                {
                    throw new GetOptException("No shortOption");
                }
                if (longOptionName == null)
                {
                    throw new GetOptException("No longOptionName");
                }
                if (longOptionHasArg == null)
                {
                    throw new GetOptException("No longOptionHasArg");
                }
                if (longOptionValue == null)
                {
                    throw new GetOptException("No longOptionValue");
                }
                if (longOptionName.length != longOptionHasArg.length || longOptionName.length != longOptionValue.length)
                {
                    throw new GetOptException("Not the same array length among longOptionName, longOptionHasArg, longOptionValue");
                }
                break;
            }
        }

        firstInitial = false;
        longind = 0;
        optind = 0;
        last_nonopt = 0;
        first_nonopt = 0;
        nextchar = null;

        // A JVM system property, not an environment variable; when set, it switches the default
        // ordering to REQUIRE_ORDER.
        posixly_correct = System.getProperty("POSIXLY_CORRECT");
        // without POSIXLY_CORRECT, default mode is PERMUTE.
        // starts with '-', then mode is RETURN_IN_ORDER.
        // starts with '+', then mode is REQUIRE_ORDER.
        if (shortOption.startsWith("-"))
        {
            ordering = RETURN_IN_ORDER;
            shortOption = shortOption.substring(1);
        }
        else if (shortOption.startsWith("+"))
        {
            ordering = REQUIRE_ORDER;
            shortOption = shortOption.substring(1);
        }
        else if (posixly_correct != null)
        {
            ordering = REQUIRE_ORDER;
        }
        else
        {
            ordering = PERMUTE;
        }
    }


    // Returns the part of s starting at the first occurrence of ch, or null if ch is absent.
    private String my_index(String s, int ch)
{
        int pointer;
        pointer = s.indexOf(ch);
        if (pointer == -1)
        {
            return null;
        }
        return s.substring(pointer);
    }


    /**
     * Short-option demo: it prints each option it finds and then the operands that remain from
     * optind onward.
     */
    public static void main(String[] args)
{
        int prevIndex = -1;

        GetOpt opt = new GetOpt( );
        opt.setShortOption("abc:d::0123456789");
        opt.setInputArgs(args);
        opt.setOptionMode(GetOpt.SHORT_OPT);

        try
        {
            while (true)
            {
                // optind is read before the call, while it still names the element of this option.
                int optind = opt.getOptind( );
                int o = opt.getopt( );

                if (o == -1)
                {
                    break;
                }
                switch (o)
                {
                    case 'a':
                        System.out.println("option a");
                        break;

                    case 'b':
                        System.out.println("option b");
                        break;

                    case 'c':
                        System.out.println("option c with value `" + opt.getOptarg( ) + "'");
                        break;

                    case 'd':
                        System.out.println("option d with value `" + opt.getOptarg( ) + "'");
                        break;

                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Digits from one element share one optind, so a change in optind means
                        // the digits were split across elements.
                        if (prevIndex != -1 && (optind != prevIndex))
                        {
                            System.out.println("digits occur in two different argv-elements.");
                        }
                        prevIndex = optind;
                        System.out.println("option " + (char) o);
                        break;

                    default:
                        System.out.println("?? getopt returned character code " + o + " ??");
                }
            }
        }
        catch (GetOptException ex)
        {
            System.out.println(ex.getMessage( ));
        }

        if (opt.getOptind( ) < args.length)
        {
            System.out.println("non-option ARGV-elements: ");
            int optind = opt.getOptind( );
            while (optind < args.length)
            {
                System.out.print(args[optind++] + " ");
            }
            System.out.println("");
        }

        if (args.length == 0)
        {
            System.out.println("Usage: GetOpt -a -b -c xxx -d [xxx] -0123456789");
        }

        System.exit(0);
    }

}
